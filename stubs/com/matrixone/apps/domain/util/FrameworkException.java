package com.matrixone.apps.domain.util;

/**
 * Stand-in of the PLM platform's checked framework exception.
 */
public class FrameworkException extends Exception {

	public FrameworkException(String message) {
		super(message);
	}
}
