/*
 * Key and value string pair whose natural order sorts items by the length of the value.
 */
package com.zalrebex.zangj.model;

public class NamedItem implements Comparable {

	String key;
	String value;

	@Override
	public int compareTo(Object o) {
		// The raw Comparable cast throws ClassCastException for any argument that is not a
		// NamedItem.
		NamedItem target = (NamedItem) o;
		return compareLength(target);
	}

	public NamedItem(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	// Orders items with longer values first.
	public int compareLength(NamedItem target) {
		int result = 0;
		// Example: a value "abc" against a target valued "abcde" returns 1, placing this item
		// after the target; a null value on either side throws NullPointerException.
		if (target.getValue().length() > value.length()) {
			result = 1;
		} else if (target.getValue().length() < value.length()) {
			result = -1;
		} else if (target.getValue().length() == value.length()) {
			result = 0;
		}
		return result;
	}
}
