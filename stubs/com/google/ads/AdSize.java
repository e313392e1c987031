// Stand-in for Google AdMob's AdSize, which can't be had here.
package com.google.ads;

public class AdSize {
	/**
	 * Has no width or height, unlike AdMob's 320 by 50 banner.
	 */
	public static final AdSize BANNER = new AdSize();
}
