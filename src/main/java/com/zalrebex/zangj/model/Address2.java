/*
 * Mutable address holder of three strings with plain accessors; nothing is validated, so any field
 * may be null or empty.
 */
package com.zalrebex.zangj.model;

public class Address2 {

	String city;
	String street;
	String zipCode;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

}
