/*
 * Plain pair of a token and its translated text.
 */
package com.minelix.structural;

public class Translation {
	public String token;
	public String transText;

}
