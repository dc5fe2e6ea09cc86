package com.lanvebex.derivedoutput.derivedformatmanagement;

import com.lanvebex.dojobservices.ENODOWebServiceConstants;
import com.matrixone.apps.framework.ui.UIUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Derived format management helpers.
 */
public class DerivedFormatMgtUtils {

	/**
	 * Computes the input and output stream ids of a conversion: a given non-empty id is kept,
	 * else the input is the authoring stream, and the output the linkable stream for
	 * ExactGeometry or the target format otherwise.
	 *
	 * @return a map with "inputStreamId" and "outputStreamId"
	 */
	public static Map<String, String> computeStreamID(String category, String source, String target, String inputStreamId,
			String outputStreamId, Map<String, String> inputs) {
		Map<String, String> streamIds = new HashMap<>(4);
		// An input id that is null or "" falls back to the authoring stream.
		streamIds.put("inputStreamId", UIUtil.isNullOrEmpty(inputStreamId) ? ENODOWebServiceConstants.AUTHORING : inputStreamId);
		if (UIUtil.isNullOrEmpty(outputStreamId)) {
			// For example, target "ExactGeometry" gives the linkable stream, and target "STEP"
			// gives "STEP", kept as written.
			outputStreamId = ENODOWebServiceConstants.EXACTGEOMETRY.equalsIgnoreCase(target) ? ENODOWebServiceConstants.LINKABLE : target;
		}
		streamIds.put("outputStreamId", outputStreamId);
		return streamIds;
	}
}
