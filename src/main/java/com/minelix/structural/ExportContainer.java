/*
 * Holds export output: the built HTML text, starting empty, and a list of image strings.
 */
package com.minelix.structural;

import java.util.ArrayList;
import java.util.List;

public class ExportContainer {
	public List<String> lImage = new ArrayList<String>();
	public String html = "";
}
