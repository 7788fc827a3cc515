/*
 * Plays a workout video from the intent's RealTimeWorkout in an ExoPlayer view, and moves playback
 * to a Cast device once a Cast session becomes available. On API 24 and up the player is built in
 * onStart and released in onStop; below that, in onResume and onPause. releasePlayer saves window,
 * position and play-when-ready so the next initializePlayer resumes from there. One static
 * CastPlayer is shared across screens, and castListenerOwner records whose listener is installed
 * on it. A five-minute timer started in onResume calls completeRealtimeWorkout unless onStop
 * cancels it first.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.utils.CustomConverter;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RealtimeWorkoutExoActivity extends BaseNavBarActivity {
	
	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState for the playback position
	 * and the play-when-ready flag.
	 */
	private static final String PLAYER_IS_READY_KEY = "PLAYER_IS_READY_KEY";
	private static final String PLAYER_CURRENT_POS_KEY = "PLAYER_CURRENT_POS_KEY";
	private ExoPlayer player;
	private PlayerView playerView;
	private RealTimeWorkout workout;
	/**
	 * Created lazily in setupCast on first use, then reused by every later instance of this
	 * screen, because the field is static.
	 */
	public static CastPlayer castPlayer;
	// The screen whose listener is on castPlayer; LiveWorkoutExoActivity sets it too.
	static android.app.Activity castListenerOwner;
	private TextView myTitleLabel;
	private ServerChallenge serverChallenge;
	private Timer completionTimer;
	private boolean videoReady = false;
	/**
	 * Resume state: releasePlayer fills these three fields and initializePlayer reads them, so a
	 * fresh start plays from window 0 at position 0.
	 */
	private boolean playWhenReady = true;
	private int currentWindow = 0;
	private long playbackPosition = 0;

	/**
	 * Captures the resume state before release, because the player cannot be queried afterwards.
	 * It then nulls the field so onResume's null check builds a new player. It also gives back the
	 * audio focus that initializePlayer requested.
	 */
	private void releasePlayer() {
		if (player != null) {
			playWhenReady = player.getPlayWhenReady();
			playbackPosition = player.getCurrentPosition();
			currentWindow = player.getCurrentWindowIndex();
			player.release();
			player = null;
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realtime_workout_exo);

		// The workout extra must be present, because onResume and initializePlayer dereference it
		// without a null check.
		workout = (RealTimeWorkout) getIntent().getSerializableExtra("workout");
		serverChallenge = (ServerChallenge) getIntent().getSerializableExtra("serverChallenge");
		playerView = findViewById(R.id.video_view);
		myTitleLabel = (TextView) findViewById(R.id.OnDemandTitle);

		setupCast();
	}

	private void setupCast(){
		
		// Set up Cast Button
		CastButtonFactory.setUpMediaRouteButton(this, (MediaRouteButton) findViewById(R.id.MediaRouteButton));
		
		if (castPlayer == null)
			castPlayer = new CastPlayer(CastContext.getSharedInstance(this), new CustomConverter());
		
		// Clears whatever a previous screen queued on the shared player before this screen
		// installs its own listener.
		castPlayer.clearMediaItems();
		castListenerOwner = this;
		castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {

			@Override
			public void onCastSessionAvailable() {
				// Stops local playback so the phone and the Cast device do not play at the same
				// time.
				if (player != null)
					player.stop();
				
				String contentUrl = workout.getCastVideoUrl();
				String mimeType = workout.getCastMimeType();
				int streamType = workout.getCastStreamType();
				MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
				mediaMetadata.putString(MediaMetadata.KEY_TITLE, workout.getName());
				mediaMetadata.addImage(new WebImage(Uri.parse(workout.getImageBanner())));
				// The content URL serves both as the MediaInfo id and as its content URL. Stream
				// type and MIME type come from the workout's Cast-specific getters, not from the
				// local playback URL.
				MediaInfo mediaInfo = new MediaInfo.Builder(contentUrl)
						.setMetadata(mediaMetadata)
						.setStreamType(streamType)
						.setContentUrl(contentUrl)
						.setContentType(mimeType).build();

				MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo).build();
				castPlayer.clearMediaItems();
				// The Cast queue item travels as the MediaItem's tag, next to the same URI and
				// MIME type, for the converter handed to CastPlayer.
				MediaItem mediaItem = new MediaItem.Builder()
						.setUri(contentUrl)
						.setTag(queueItem)
						.setMimeType(mimeType).build();
				castPlayer.setMediaItem(mediaItem);

				// After loading the item on the Cast device, this opens the expanded controls
				// screen.
				Intent intent = new Intent(RealtimeWorkoutExoActivity.this, RealTimeWorkoutExpandedControlsActivity.class);
				startActivity(intent);
			}

			@Override
			public void onCastSessionUnavailable() {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The extras are read again on every resume, so the timer and the title always use the
		// current intent.
		workout = (RealTimeWorkout) getIntent().getSerializableExtra("workout");
		serverChallenge = (ServerChallenge) getIntent().getSerializableExtra("serverChallenge");
		// mark the workout as completed after five minutes on screen
		if (completionTimer != null)
			completionTimer.cancel();
		completionTimer = new Timer();
		// The delay is 5*60*1000 = 300000 ms. An older timer is cancelled first, so repeated
		// resumes never leave two pending completions. run() executes on the Timer's own thread,
		// not the UI thread.
		completionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				DataManager.getSharedInstance(RealtimeWorkoutExoActivity.this).completeRealtimeWorkout(RealtimeWorkoutExoActivity.this, workout.getId(), workout, serverChallenge, true, true);
			}
		}, 5*60*1000);
		
		myTitleLabel.setText(workout.getName());
		
		hideSystemUi();
		// Below API 24 the player is released in onPause, so each resume rebuilds it. On 24 and up
		// onStart has normally built it already, and it is rebuilt here only if it is still null.
		if ((Util.SDK_INT < 24 || player == null)) {
			initializePlayer();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (Util.SDK_INT < 24) {
			releasePlayer();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// This pairs with onStart: on API 24 and up the player lives from onStart to onStop.
		if (Util.SDK_INT >= 24) {
			releasePlayer();
		}
		// Cancelling here means leaving the screen within five minutes does not mark the workout
		// completed.
		try {
			if (completionTimer != null)
				completionTimer.cancel();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		if ((Util.SDK_INT >= 24)) {
			workout = (RealTimeWorkout) getIntent().getSerializableExtra("workout");
			serverChallenge = (ServerChallenge) getIntent().getSerializableExtra("serverChallenge");
			initializePlayer();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Uses the live player when there is one, or otherwise the values saved by releasePlayer.
		// Math.max turns a negative position into 0.
		savedInstanceState.putLong(PLAYER_CURRENT_POS_KEY, Math.max(0, player != null ? player.getCurrentPosition() : playbackPosition));
		savedInstanceState.putBoolean(PLAYER_IS_READY_KEY, player != null ? player.getPlayWhenReady() : playWhenReady);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs between onStart and onResume. So on API 24 and up the player from onStart
		// exists and gets the restored state. Below 24 it is still null here, and the saved values
		// are skipped.
		if (player != null) {
			boolean wasReady = savedInstanceState.getBoolean(PLAYER_IS_READY_KEY);
			player.setPlayWhenReady(wasReady);
			long playerPosition = savedInstanceState.getLong(PLAYER_CURRENT_POS_KEY);
			player.seekTo(playerPosition);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is cleared only if this instance still owns it. If another screen has
		// installed its own listener since, that one stays.
		if (castListenerOwner == this) {
			castPlayer.setSessionAvailabilityListener(null);
			castListenerOwner = null;
		}
	}

	private void hideSystemUi() {
	}

	public void initializePlayer() {
		
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Requests focus with a null listener, which matches the null passed to abandonAudioFocus
		// in releasePlayer.
		audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC ,AudioManager.AUDIOFOCUS_GAIN);
		
		videoReady = false;

		try
		{
			
			SimpleCache cache = TrainerFullListActivity.getCache(this);
			
			player = new SimpleExoPlayer.Builder(this).build();
			playerView.setPlayer(player);
			
			BaseMediaSource source;
			
			// The downloaded branch reads through the shared SimpleCache, with HTTP as the
			// upstream source. FLAG_BLOCK_ON_CACHE makes reads wait for the cache rather than
			// bypass it. In both branches the URI comes from getVideoUrlToUse, while the HLS URL
			// only decides the source type.
			if (DataManager.getSharedInstance(this).hasDownload(this, workout.getVideoHlsUrl())){
				Uri uri = Uri.parse(workout.getVideoUrlToUse());
				DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
				httpDataSourceFactory.setUserAgent("ExoPlayer");
				CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory();
				cacheDataSourceFactory.setCache(cache);
				cacheDataSourceFactory.setUpstreamDataSourceFactory(httpDataSourceFactory);
				cacheDataSourceFactory.setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE);
                
                // only the first two streams of the playlist are played
                List<StreamKey> streamKeys = new ArrayList<>();
                // These keys go to FilteringHlsPlaylistParserFactory, so the parsed playlist keeps
                // only the entries they name.
                streamKeys.add(new StreamKey(0,0));
                streamKeys.add(new StreamKey(1,0));
                
                // A progressive source is the default. It is replaced by an HLS source whenever
                // the workout has a non-blank HLS URL.
                source = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                		.createMediaSource(UserInterfaceUtils.getMediaItemFromUrl( uri));
                
                if (UserInterfaceUtils.isNotBlank(workout.getVideoHlsUrl()))
                	source = new HlsMediaSource.Factory(cacheDataSourceFactory)
                		.setPlaylistParserFactory(
                				new FilteringHlsPlaylistParserFactory(new DefaultHlsPlaylistParserFactory(), streamKeys)
                				)
                    .createMediaSource(UserInterfaceUtils.getMediaItemFromUrl( uri));
			}
			else{
				// Without a download, a plain DefaultDataSourceFactory is used with no cache,
				// again with an HLS source replacing the progressive one when an HLS URL exists.
				String userAgent = "exoplayer-codelab";
				DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
				Uri uri = Uri.parse(workout.getVideoUrlToUse());

				source =
						new ProgressiveMediaSource.Factory(dataSourceFactory)
								.createMediaSource(UserInterfaceUtils.getMediaItemFromUrl( uri));

				if (UserInterfaceUtils.isNotBlank(workout.getVideoHlsUrl()))
				source =
						new HlsMediaSource.Factory(dataSourceFactory)
								.createMediaSource(UserInterfaceUtils.getMediaItemFromUrl( uri));
			}

			player.setPlayWhenReady(playWhenReady);
			player.seekTo(currentWindow, playbackPosition);
			// The seek is made before prepare, and resetPosition is false so prepare keeps that
			// seek instead of starting at the default position.
			player.prepare(source, false, false);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected ImageButton getButtonToHighlight() {
		return nav1Button;
	}


}
