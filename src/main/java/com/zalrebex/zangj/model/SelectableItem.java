/*
 * Mutable title with a selected flag; they stay null and false until their setters run.
 */
package com.zalrebex.zangj.model;

public class SelectableItem {

	String title;
	boolean selected;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
