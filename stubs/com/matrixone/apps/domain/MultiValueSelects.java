package com.matrixone.apps.domain;

/**
 * Stand-in of the PLM platform's attribute name constants: only the one the library uses.
 */
public class MultiValueSelects {

	public static final String ATTRIBUTE_TITLE = "Title";
}
