// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package com.matrixone.apps.domain.util;

/**
 * Stand-in of the PLM platform's checked framework exception.
 */
public class FrameworkException extends Exception {

	public FrameworkException(String message) {
		super(message);
	}
}
