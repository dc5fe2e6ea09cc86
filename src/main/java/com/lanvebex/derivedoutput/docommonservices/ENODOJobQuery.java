package com.lanvebex.derivedoutput.docommonservices;

import com.lanvebex.dojobservices.ENODOWebServiceConstants;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query on the DO job objects of the vault: what to select, filters on their Server Unique
 * Identifier and on one attribute value, and the order of the result.
 */
public class ENODOJobQuery {

	private static final Logger _log = LoggerFactory.getLogger(ENODOJobQuery.class);

	private final Context context;
	private final StringList orderBy;
	private final StringList selects = new StringList();
	private final List<String> conditions = new ArrayList<>(2);
	/**
	 * Filled by each getJobInfoBulk run. A later run adds to the entries of earlier ones and
	 * overwrites them, never clearing them.
	 */
	private final Map<String, Map<String, String>> jobAttributes = new HashMap<>();

	/**
	 * @param orderBy the selects to order the jobs by, "-" first for a descending order
	 */
	public ENODOJobQuery(Context context, StringList orderBy) {
		this.context = context;
		this.orderBy = orderBy;
	}

	public void addSelectAttribute(StringList selectList) {
		selects.addAll(selectList);
	}

	/** Keeps the jobs of these inputs only (physical ids without spaces or quotes). */
	public void setFilterOnServerUniqueIdentifier(StringList ids) {
		// Ids are joined with spaces and matched with a space separator, so an id holding a space
		// or a quote would corrupt the condition. Each filter adds a condition, and all are joined
		// with &&.
		conditions.add(ENODOWebServiceConstants.ATT_SERVER_UNIQUE_ID_FULL + " matchlist '" + String.join(" ", ids) + "' ' '");
	}

	/** Keeps the jobs whose selected key has this value. */
	public void setFilterOnObjectWithAttributeKeyAndValue(String key, String value) {
		// '|' is the separator, so the value may list alternatives, e.g. "A|B". It must hold no
		// single quote.
		conditions.add(key + " matchlist '" + value + "' '|'");
	}

	/**
	 * Runs the query; the selected values of each job are then given by getDOJobAttributes.
	 *
	 * @return the object ids of at most max jobs
	 */
	public List<String> getJobInfoBulk(int max) throws MatrixException {
		// $1 is the job type, $2 the vault and $3 the conditions joined with &&.
		StringBuilder command = new StringBuilder("temp query bus $1 * * vault '$2' where $3");
		// Each order select becomes its own orderby clause, applied in list order.
		orderBy.forEach(order -> command.append(" orderby ").append(order));
		// "id" is always selected, so every job's map holds its object id, which is used as the
		// key below.
		command.append(" limit ").append(max).append(" select id ").append(String.join(" ", selects)).append(" dump json");
		MQLCommand mql = new MQLCommand();
		if (!mql.executeCommand(context, command.toString(), ENODOWebServiceConstants.TYPE_BACKGROUND_JOB, context.getVault(),
				String.join(" && ", conditions))) {
			throw new MatrixException(mql.getError());
		}
		List<String> ids = new ArrayList<>();
		// Every selected value must be a JSON string, or the cast throws ClassCastException.
		for (JsonValue job : Json.createReader(new StringReader(mql.getResult())).readArray()) {
			Map<String, String> attributes = new HashMap<>();
			JsonObject selectData = job.asJsonObject().getJsonObject("selectdata");
			selectData.forEach((key, value) -> attributes.put(key, ((JsonString) value).getString()));
			ids.add(attributes.get("id"));
			jobAttributes.put(attributes.get("id"), attributes);
		}
		_log.debug("getJobInfoBulk found {} jobs", ids.size());
		return ids;
	}

	/**
	 * @return the selected expressions of a job found by getJobInfoBulk, with their values
	 */
	public Map<String, String> getDOJobAttributes(String id) {
		// Returns null for an id that no run found.
		return jobAttributes.get(id);
	}
}
