// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package com.matrixone.apps.domain;

/**
 * Stand-in of the PLM platform's attribute name constants: only the one the library uses.
 */
public class MultiValueSelects {

	public static final String ATTRIBUTE_TITLE = "Title";
}
