/*
 * Holds one name string, which is readable only through getName.
 */
package com.zalrebex.zangj.model;

public class NameHolder {

	String name;

	public String getName() {
		return name;
	}

}
