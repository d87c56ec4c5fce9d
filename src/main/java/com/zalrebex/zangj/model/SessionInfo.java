/*
 * Mutable session record of seven strings. Only sipUser, token and displayName have getters;
 * address, password, host and region can only be written through the public API, and only code in
 * this package can read them through the package-private fields.
 */
package com.zalrebex.zangj.model;

public class SessionInfo {

	String address;
	String password;
	String host;
	String displayName;
	String token;
	String region;
	String sipUser;

	public String getSipUser() {
		return sipUser;
	}
	public void setSipUser(String sipUser) {
		this.sipUser = sipUser;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setRegion(String region) {
		this.region = region;
	}
}
