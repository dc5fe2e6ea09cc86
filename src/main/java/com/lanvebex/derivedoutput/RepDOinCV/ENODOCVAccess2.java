package com.lanvebex.derivedoutput.RepDOinCV;

import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.donavservices.ENODOJobCompletionServices;
import com.lanvebex.donavservices.StreamDescriptor;
import com.lanvebex.donavservices.StreamDescriptorList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the derived outputs (DOs) that representations hold in their streams.
 */
public class ENODOCVAccess2 {

	private static final Logger _log = LoggerFactory.getLogger(ENODOCVAccess2.class);

	private static final String REPS_USAGE = "relationship[VPMRepInstance].to.attribute[PLMEntity.V_usage]";
	private static final String STREAM_DESCRIPTORS = "attribute[StreamDescriptors]";

	private final Context context;

	public ENODOCVAccess2(Context context) {
		this.context = context;
	}

	/**
	 * @return for each reference id, the representation holding its DOs (its 3DPart
	 *         representation); ids of other objects are left out
	 */
	public Map<String, String> retrieveAllDOsfromIndex(List<String> ids) throws MatrixException {
		// An empty id list returns an empty map without any query.
		Map<String, String> repOfReference = new HashMap<>(ids.size());
		if (ids.isEmpty()) {
			return repOfReference;
		}
		// Result elements are read by index, so there must be one element per id, in the order of
		// ids.
		BusinessObjectWithSelectList objects = ENODOJobCompletionServices.select(context, ids, ENODOJobCompletionServices.REPS_ID, REPS_USAGE);
		for (int i = 0; i < ids.size(); i++) {
			StringList repIds = objects.getElement(i).getSelectDataList(ENODOJobCompletionServices.REPS_ID);
			StringList repUsages = objects.getElement(i).getSelectDataList(REPS_USAGE);
			// The id and usage lists are walked in step, bounded by the shorter one. The first
			// "3DPart" usage wins, compared ignoring case. A reference without one is left out of
			// the map.
			for (int k = 0; k < repIds.size() && k < repUsages.size(); k++) {
				if ("3DPart".equalsIgnoreCase(repUsages.get(k))) {
					repOfReference.put(ids.get(i), repIds.get(k));
					break;
				}
			}
		}
		_log.debug("retrieveAllDOsfromIndex : {}", repOfReference);
		return repOfReference;
	}

	/**
	 * @return the derived stream of the format made with those conversion inputs in the
	 *         representation's streams, or null when there is none
	 */
	public IENODOStream getRepDO(String repId, String format, Map<String, String> inputs) throws MatrixException {
		BusinessObjectWithSelect rep = ENODOJobCompletionServices.select(context, List.of(repId), STREAM_DESCRIPTORS).getElement(0);
		for (StreamDescriptor stream : new StreamDescriptorList(rep.getSelectData(STREAM_DESCRIPTORS))) {
			// The parameters must equal the inputs exactly: an extra or a missing key means no
			// match. The format is compared ignoring case.
			if (StreamDescriptor.ROLE_DERIVED.equals(stream.getRole()) && format.equalsIgnoreCase(stream.getTypeLate())
					&& stream.getParameters().equals(inputs)) {
				return stream;
			}
		}
		return null;
	}
}
