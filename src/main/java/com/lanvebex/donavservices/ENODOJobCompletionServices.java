package com.lanvebex.donavservices;

import com.lanvebex.dojobservices.ENODOWebServiceConstants;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigation services around the inputs of DO jobs: their representations, the model of their
 * family, their source format.
 */
public class ENODOJobCompletionServices {

	/**
	 * Handles the model of a family, its configurations and their representations, keyed by
	 * physical id.
	 */
	private static final Logger _log = LoggerFactory.getLogger(ENODOJobCompletionServices.class);

	static final String IS_REP = "type.kindof[PLMCoreRepReference]";
	public static final String REPS_ID = "relationship[VPMRepInstance].to.physicalid";
	static final String REPS_TYPE = "relationship[VPMRepInstance].to.type";
	static final String PARENT_REF_ID = "to[VPMRepInstance].from.physicalid";
	// a family's model representation references the configurations of the family
	static final String MODEL_ID = "to[" + ENODOWebServiceConstants.REFERENCEDOBJECTS + "].from.physicalid";
	static final String MODEL_TYPE = "to[" + ENODOWebServiceConstants.REFERENCEDOBJECTS + "].from.type";
	static final String FIRST_FILE_NAME = "format[1].file.name";

	private final Context context;

	public ENODOJobCompletionServices(Context context) {
		this.context = context;
	}

	/**
	 * @return one object with the given selects per id, in the order of the ids
	 */
	public static BusinessObjectWithSelectList select(Context context, List<String> ids, String... selects) throws MatrixException {
		StringList oids = new StringList(ids.size());
		oids.addAll(ids);
		StringList objectSelects = new StringList(selects.length);
		objectSelects.addAll(Arrays.asList(selects));
		return BusinessObject.getSelectBusinessObjectData(context, oids, objectSelects, false);
	}

	private BusinessObjectWithSelect select(String id, String... selects) throws MatrixException {
		// Exactly one id is asked for, so the list holds exactly one element.
		return select(context, List.of(id), selects).getElement(0);
	}

	/**
	 * @return representation physical id to type: a representation gives itself, a reference its
	 *         representations
	 */
	public Map<String, String> getRepresentation(String id) throws MatrixException {
		BusinessObjectWithSelect bo = select(id, "physicalid", "type", IS_REP, REPS_ID, REPS_TYPE);
		Map<String, String> reps = new LinkedHashMap<>();
		// A representation maps to itself, and the representation selects are then ignored.
		if ("TRUE".equalsIgnoreCase(bo.getSelectData(IS_REP))) {
			reps.put(bo.getSelectData("physicalid"), bo.getSelectData("type"));
		} else {
			StringList repIds = bo.getSelectDataList(REPS_ID);
			StringList repTypes = bo.getSelectDataList(REPS_TYPE);
			// Ids and types are paired by index, so the two lists must be the same length and in
			// the same order. A repeated id keeps the type seen last.
			for (int i = 0; i < repIds.size(); i++) {
				reps.put(repIds.get(i), repTypes.get(i));
			}
		}
		_log.debug("getRepresentation {} : {}", id, reps);
		return reps;
	}

	/**
	 * @return true when the object, or the reference of a representation, belongs to a family
	 */
	public boolean IsPartOfFamily(String id) throws MatrixException {
		return !GetModelIdentifier(id).isEmpty();
	}

	/**
	 * Finds the model representation of the family of an object: the model itself, the model
	 * referencing a configuration, or the model referencing the configuration above a
	 * representation.
	 *
	 * @return model physical id to type, empty when the object is not part of a family
	 */
	public Map<String, String> GetModelIdentifier(String id) throws MatrixException {
		BusinessObjectWithSelect bo = select(id, "physicalid", "type", MODEL_ID, MODEL_TYPE, PARENT_REF_ID);
		Map<String, String> model = new LinkedHashMap<>(2);
		// The model type is checked first, so a model maps to itself even when another object
		// references it.
		if (ENODOWebServiceConstants.XCADModelRepReference.equals(bo.getSelectData("type"))) {
			model.put(bo.getSelectData("physicalid"), bo.getSelectData("type"));
		} else if (!bo.getSelectData(MODEL_ID).isEmpty()) {
			model.put(bo.getSelectData(MODEL_ID), bo.getSelectData(MODEL_TYPE));
		} else if (!bo.getSelectData(PARENT_REF_ID).isEmpty()) {
			// A representation with no model of its own climbs to its reference and looks there.
			// When none of the three selects gives a value, the map stays empty.
			return GetModelIdentifier(bo.getSelectData(PARENT_REF_ID));
		}
		return model;
	}

	/**
	 * @return the file format of a document: the extension of its first file, "" when none
	 */
	public String getSourceFormat(String id) throws MatrixException {
		String fileName = select(id, FIRST_FILE_NAME).getSelectData(FIRST_FILE_NAME);
		int dot = fileName.lastIndexOf('.');
		// For example, "bracket.slddrw" gives "slddrw" and "a.tar.gz" gives "gz". A name with no
		// dot gives "", and so does a name ending in a dot.
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}
}
