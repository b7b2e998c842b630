/*
 * Summarises one help item using typed fields: ints for count, status, reward mode, signup count
 * and stars, doubles for price and coordinates, and a List of image strings. Unlike the
 * serializable entry classes it does not implement Serializable. Its numeric fields default to 0
 * or 0.0, so an unset value looks the same as a real zero.
 */
package com.wn.wnbase.managers.paihuo.entry;

import java.util.List;

public class HelpSummary {

	private String name;
	private int count;
	private String content;
	private List<String> images;
	private String audio;
	private int status;
	private double price;
	private int rewardMode;
	/**
	 * lat and lon share one declaration, and 0.0, 0.0 is a valid point, so it cannot mark a
	 * missing location.
	 */
	private double lat, lon;
	private int signupCount;
	private String category;
	private int stars;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<String> getImages() {
		return images;
	}

	/**
	 * Keeps the caller's list reference without copying, so later changes to that list show up
	 * here.
	 */
	public void setImages(List<String> images) {
		this.images = images;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getRewardMode() {
		return rewardMode;
	}

	public void setRewardMode(int rewardMode) {
		this.rewardMode = rewardMode;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public int getSignupCount() {
		return signupCount;
	}

	public void setSignupCount(int signupCount) {
		this.signupCount = signupCount;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getStars() {
		return stars;
	}

	public void setStars(int stars) {
		this.stars = stars;
	}
}
