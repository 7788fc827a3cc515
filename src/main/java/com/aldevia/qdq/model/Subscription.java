/*
 * Plain holder for one subscription plan read from a server JSON object: price and its prefix,
 * billing interval and count, trial length, store product ids, an image and display flags.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subscription implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String price;
	public String interval;
	public int intervalCount;
	public int trialPeriodDays;
	public String imageUrl;
	public String descriptionText;
	public String storeIdAppleAppstore;
	public String storeIdGooglePlaystore;
	public boolean onSale;
	public boolean mostPopular;
	public String pricePrefix;
	public String priceSuffix;
	
	public Subscription(){}

	/**
	 * opt getters make missing keys give empty strings, 0 or false instead of throwing; nothing
	 * here catches exceptions.
	 */
	public Subscription(JSONObject jsonObject) {
		id = jsonObject.optString("id");
		name = jsonObject.optString("name");
		price = jsonObject.optString("price");
		interval = jsonObject.optString("interval");
		intervalCount = jsonObject.optInt("interval_count");
		trialPeriodDays = jsonObject.optInt("trial_period_days");
		
		JSONArray imagesArray = jsonObject.optJSONArray("images");
		// Only the first image's @2x entry is used; a missing or empty array leaves imageUrl null.
		if (imagesArray != null && imagesArray.length() > 0){
			imageUrl = imagesArray.optJSONObject(0).optString("@2x");
		}
		
		descriptionText = jsonObject.optString("description");
		storeIdAppleAppstore = jsonObject.optString("store_id_apple_appstore");
		storeIdGooglePlaystore = jsonObject.optString("store_id_google_playstore");
		mostPopular = jsonObject.optBoolean("most_popular");
		onSale = jsonObject.optBoolean("on_sale");
		id = jsonObject.optString("id");
		pricePrefix = jsonObject.optString("price_prefix");
		priceSuffix = jsonObject.optString("description");
	}
}
