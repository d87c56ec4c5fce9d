/*
 * Mutable contact record with a name, description, email and enabled flag, each with a getter and
 * setter. Fields start as null and false and are not checked when set, so callers must handle
 * missing values.
 */
package com.zalrebex.zangj.model;

public class ContactDetails {

	private String name;
	private String description;
	private String email;
	private boolean enabled;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
