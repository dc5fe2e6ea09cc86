// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package com.matrixone.fcs.mcs;

import java.util.List;

import matrix.db.Context;
import matrix.db.DbObject;
import matrix.util.MatrixException;

/**
 * Stand-in of the PLM platform's file location service: tells which site stores a file of an
 * object of the in-memory database.
 */
public class FileLocation {

	/** One request (boid, format, filename) and its answer (status, geo). */
	public static class FileLocationData {
		public String boid;
		public String format;
		public String filename;
		/** 0: found, 1: no such object, 2: no such file on the object */
		public int status;
		/** the site that stores the file */
		public String geo;
	}

	public static void getFileData(Context context, List<FileLocationData> requests, boolean unused, String store)
			throws MatrixException {
		for (FileLocationData request : requests) {
			DbObject object = context.getDatabase().find(request.boid);
			request.geo = (object == null) ? null : object.siteOf(request.format, request.filename);
			request.status = (object == null) ? 1 : (request.geo == null) ? 2 : 0;
		}
	}
}
