// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package com.matrixone.apps.framework.ui;

/**
 * Stand-in of the PLM platform's UI helper: only the string check the library uses.
 */
public class UIUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
