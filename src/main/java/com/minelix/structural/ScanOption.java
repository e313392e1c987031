/*
 * Wraps a single integer option in its own object.
 */
package com.minelix.structural;

public class ScanOption {
	public int option;
}
