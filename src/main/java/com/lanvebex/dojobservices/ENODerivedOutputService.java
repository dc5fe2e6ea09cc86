/*
 * Static entry points that return derived format rules as a JSON string for a format and source
 * type, each call using a new ENOGetDORules; the three-argument form passes an empty route list.
 */
package com.lanvebex.dojobservices;

import com.lanvebex.derivedoutput.derivedoutputrules.utils.ENOGetDORules;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ENODerivedOutputService {

	/**
	 * Retrieve the derived format rules as a Json string.
	 * 
	 * @throws MatrixException
	 */
    public static String getderivedformatrulesAsJson(Context ctx, String format, String srcType) throws MatrixException {
          return new ENOGetDORules().getderivedformatrulesAsJson(ctx,format,srcType,"");
      }

    public static String getderivedformatrulesAsJson(Context ctx, String format, String srcType,String routeList) throws MatrixException {
        return new ENOGetDORules().getderivedformatrulesAsJson(ctx,format,srcType,routeList);
    }
}
