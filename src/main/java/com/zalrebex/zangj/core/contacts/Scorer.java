/*
 * A single-method contract that maps a value of type T to an int score.
 */
package com.zalrebex.zangj.core.contacts;

public interface Scorer<T> {
	
	int score(T value);
}
