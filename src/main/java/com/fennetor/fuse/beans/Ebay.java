/*
 * Contract for a bean with one method, hello, that returns a String.
 */
package com.fennetor.fuse.beans;

public interface Ebay {

	public String hello();
	
	
}
