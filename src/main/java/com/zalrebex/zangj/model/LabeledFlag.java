/*
 * Label and boolean pair set in the constructor; only getters are public.
 */
package com.zalrebex.zangj.model;

public class LabeledFlag {

	String label;
	boolean flagged;

	public LabeledFlag(String label, boolean flagged) {
		this.label = label;
		this.flagged = flagged;
	}

	public String getLabel() {
		return label;
	}

	public boolean isFlagged() {
		return flagged;
	}

}
