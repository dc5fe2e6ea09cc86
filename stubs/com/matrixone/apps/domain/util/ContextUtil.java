// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

/**
 * Stand-in of the PLM platform's context helper: switches a context to the system user and back.
 */
public class ContextUtil {

	public static final String SYSTEM_USER = "User Agent";

	public static void pushContext(Context context) throws FrameworkException {
		context.pushUser(SYSTEM_USER);
	}

	public static void popContext(Context context) throws FrameworkException {
		if (!context.popUser()) {
			throw new FrameworkException("no pushed context to pop");
		}
	}
}
