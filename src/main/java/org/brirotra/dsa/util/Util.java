package org.brirotra.dsa.util;

import java.util.List;

/**
 * Small string helpers.
 */
public class Util {

	/**
	 * Joins the lines with the separator between them.
	 * 
	 * @param lines
	 * @param separator
	 * @return the joined text, empty for no lines
	 */
	public static String join(List<String> lines, String separator) {
		return String.join(separator, lines);
	}
}
