/*
 * Parses a video workout from JSON and chooses how to play it. For local playback getVideoUrlToUse
 * prefers the HLS stream. The three cast methods pick a stream type, a MIME type and a URL that
 * favour the MP4 file while PRIORITISE_MP4 is set. It also carries live-stream fields, equipment
 * ids, an optional trainer and a posting time in milliseconds that drives isAvailableNow and
 * getLeftBoxMessage.
 */
package com.aldevia.qdq.model;

import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class RealTimeWorkout implements Serializable, HomeFeatured {
	private static final long serialVersionUID = -4557510670273750241L;
	/**
	 * Static and not final, so changing it switches every instance at once between MP4-first and
	 * stream-first casting.
	 */
	private static boolean PRIORITISE_MP4 = true;
	public static String VIMEO_STATUS_LIVE = "live";
	public static String VIMEO_STATUS_ENDED = "ended";
	public static String VIMEO_STATUS_NOT_STARTED = "not_yet_started";
	public static String VIMEO_STATUS_UNKNOWN = "unknown";

	private String id;
	private String name;
	private String imageUrl;
	private String videoUrl;
	private String videoHlsUrl;
	private String imageBanner;
	public int time;
	public boolean dateDisabled = false;
	/**
	 * Milliseconds, converted from the JSON's seconds in the constructor.
	 */
	private long datePosted; // Milliseconds
	private String datePostedString;
	private List<String> equipmentIds = new ArrayList<String>();
	private IDNameObject trainer;
	public boolean live;
	public String liveVimeoHlsUrl;
	public String liveVimeoChatEmbedUrl;
	public String liveVimeoStatus;

	/**
	 * Missing keys become empty strings, 0 or false through the opt calls. If an exception occurs,
	 * fields already set stay as they are.
	 */
	public RealTimeWorkout(JSONObject object) {
		try {
			this.name = object.optString("name");
			this.id = object.optString("id");
			this.videoUrl = object.optString("video_mp4_url");
			this.videoHlsUrl = object.optString("video_hls_url");
			if (object.optJSONObject("image_banner") != null) {
				this.imageBanner = object.optJSONObject("image_banner").optString("@2x");
			}

			if (object.optJSONObject("image_video_thumbnail") != null) {
				this.imageUrl = object.optJSONObject("image_video_thumbnail").optString("@2x");
			}

			this.time = object.optInt("time", 0);
			// The JSON holds seconds, so 90 becomes 90000 ms. A missing key gives -1000, which is
			// in the past, so the workout counts as available now.
			this.datePosted = object.optLong("date_posted_timestamp", -1) * 1000l;
			this.datePostedString = object.optString("date_posted_formatted");
			liveVimeoHlsUrl = object.optString("live_vimeo_hls_url");
			liveVimeoChatEmbedUrl = object.optString("live_vimeo_chat_embed_url");
			this.live = object.optBoolean("live");
			liveVimeoStatus = object.optString("live_vimeo_status");

			equipmentIds.clear();
			JSONArray allEquipment = object.optJSONArray("equipment_ids");
			if (allEquipment != null) {
				for (int i = 0; i < allEquipment.length(); i++) {
					equipmentIds.add(allEquipment.optString(i));
				}
			}

			// A trainer object takes precedence. Failing that, a non-blank trainer_id gives a
			// trainer with an empty name; otherwise trainer stays null.
			if (object.optJSONObject("trainer") != null) {
				String id = object.optJSONObject("trainer").optString("id");
				String name = object.optJSONObject("trainer").optString("name");
				this.trainer = new IDNameObject(id, name);
			} else if (UserInterfaceUtils.isNotBlank(object.optString("trainer_id", ""))) {
				this.trainer = new IDNameObject(object.optString("trainer_id"), "");
			}
			// date_enabled defaults to true, so dateDisabled is false unless the JSON sets
			// date_enabled to false.
			this.dateDisabled = !object.optBoolean("date_enabled", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * HLS wins whenever it is non-blank; otherwise the MP4 URL is returned, even if it is blank.
	 */
	public String getVideoUrlToUse() {
		if (UserInterfaceUtils.isNotBlank(videoHlsUrl)) {
			return videoHlsUrl;
		}
		return videoUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getVideoHlsUrl() {
		return videoHlsUrl;
	}

	public void setVideoHlsUrl(String videoHlsUrl) {
		this.videoHlsUrl = videoHlsUrl;
	}

	public String getImageBanner() {
		return imageBanner;
	}

	public void setImageBanner(String imageBanner) {
		this.imageBanner = imageBanner;
	}

	public long getDatePosted() {
		return datePosted;
	}

	public void setDatePosted(long datePosted) {
		this.datePosted = datePosted;
	}

	public String getDatePostedString() {
		return datePostedString;
	}

	public void setDatePostedString(String datePostedString) {
		this.datePostedString = datePostedString;
	}

	public List<String> getEquipmentIds() {
		return equipmentIds;
	}

	public void setEquipmentIds(List<String> equipmentIds) {
		this.equipmentIds = equipmentIds;
	}

	public IDNameObject getTrainer() {
		return trainer;
	}

	public void setTrainer(IDNameObject trainer) {
		this.trainer = trainer;
	}

	/**
	 * With PRIORITISE_MP4 true, a non-blank MP4 URL gives 0 and anything else gives 1, because the
	 * second test needs the flag to be false. With the flag false, the result is 0 only when both
	 * HLS URLs are blank, and 1 otherwise.
	 */
	public int getCastStreamType() {
		if (UserInterfaceUtils.isNotBlank(videoUrl) && PRIORITISE_MP4) {
			return 0;
		}

		if (UserInterfaceUtils.isBlank(videoHlsUrl) && UserInterfaceUtils.isBlank(liveVimeoHlsUrl) && !PRIORITISE_MP4) {
			return 0;
		}

		return 1;
	}

	/**
	 * Applies the same two tests as getCastStreamType, so type 0 pairs with video/mp4 and type 1
	 * with the HLS MIME type.
	 */
	public String getCastMimeType() {
		if (UserInterfaceUtils.isNotBlank(videoUrl) && PRIORITISE_MP4) {
			return "video/mp4";
		}

		if (UserInterfaceUtils.isBlank(videoHlsUrl) && UserInterfaceUtils.isBlank(liveVimeoHlsUrl) && !PRIORITISE_MP4) {
			return "video/mp4";
		}

		return "application/x-mpegURL";
	}

	/**
	 * Tries the MP4 URL first when prioritised, then recorded HLS, then live HLS, and finally
	 * falls back to the MP4 URL. With the flag true and all three URLs blank, the type is 1 and
	 * the MIME type is HLS, but the URL returned is the blank MP4 one.
	 */
	public String getCastVideoUrl() {
		if (UserInterfaceUtils.isNotBlank(videoUrl) && PRIORITISE_MP4) {
			return videoUrl;
		}
		if (UserInterfaceUtils.isNotBlank(videoHlsUrl)) {
			return videoHlsUrl;
		}
		if (UserInterfaceUtils.isNotBlank(liveVimeoHlsUrl)) {
			return liveVimeoHlsUrl;
		}
		return videoUrl;
	}

	public String getHomeFeaturedTitle() {
		return name;
	}

	/**
	 * Uses the same test as isAvailableNow. A future time is formatted with
	 * UserInterfaceUtils.dayMonthYearSlashesFormatter.
	 */
	public String getLeftBoxMessage() {
		if (datePosted < System.currentTimeMillis()) {
			return "Available Now";
		} else {
			return "Available " + UserInterfaceUtils.dayMonthYearSlashesFormatter.format(new Date(datePosted));
		}
	}

	public boolean isAvailableNow() {
		return datePosted < System.currentTimeMillis();
	}

	public String getHomeFeaturedImage() {
		return imageBanner;
	}

	public String getHomeFeaturedSubtitle() {
		return "";
	}
}
