/*
 * Mutable display record of a title, a subtitle and an image URL string; the URL is stored as
 * given, with no parsing or checks.
 */
package com.zalrebex.zangj.model;

public class DisplayInfo {

	String title;
	String imageUrl;
	String subtitle;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
