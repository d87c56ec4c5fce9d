/*
 * Pairs a ZangiNumber with a mutable selected flag; the number is null until setNumber runs, and
 * the flag starts false.
 */
package com.zalrebex.zangj.model;

import com.zalrebex.zangj.core.model.contact.ZangiNumber;

public class NumberSelection {

	ZangiNumber number;
	private boolean selected;

	public ZangiNumber getNumber() {
		return number;
	}

	public void setNumber(ZangiNumber number) {
		this.number = number;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
