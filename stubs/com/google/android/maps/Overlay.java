// Stand-in for Google Maps v1's Overlay, which can't be had here: it draws nothing.
package com.google.android.maps;

public abstract class Overlay {
}
