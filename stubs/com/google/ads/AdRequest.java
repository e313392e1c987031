// Stand-in for Google AdMob's AdRequest, which can't be had here: it asks for nothing.
package com.google.ads;

public class AdRequest {
}
