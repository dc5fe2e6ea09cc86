// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package com.matrixone.apps.domain;

/**
 * Stand-in of the PLM platform's select constants: only the one the library uses.
 */
public class DomainConstants {

	public static final String SELECT_ATTRIBUTE_VNAME = "attribute[PLMEntity.V_Name]";
}
