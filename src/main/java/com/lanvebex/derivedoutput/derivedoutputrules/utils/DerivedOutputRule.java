package com.lanvebex.derivedoutput.derivedoutputrules.utils;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.HashMap;
import java.util.Map;

/**
 * One derived output (DO) rule of the DO rules page: from which sources, category and source
 * type a target format is made, by which converter, on which streams and with which conversion
 * parameters. A field missing from the page reads "".
 */
public class DerivedOutputRule {

	/**
	 * The JSON is kept as read, and each getter reads it again on every call.
	 */
	private final JsonObject rule;

	public DerivedOutputRule(JsonObject rule) {
		this.rule = rule;
	}

	public String getRuleId() { return rule.getString("ruleId", ""); }
	/** @return the comma-separated source formats */
	public String getSource() { return rule.getString("source", ""); }
	public String getTarget() { return rule.getString("target", ""); }
	public String getConverter() { return rule.getString("converter", ""); }
	public String getCategory() { return rule.getString("category", ""); }
	public String getInputStreamId() { return rule.getString("inputStreamId", ""); }
	public String getOutputStreamId() { return rule.getString("outputStreamId", ""); }
	public String getConvUser() { return rule.getString("convUser", ""); }
	public String getPartExtension() { return rule.getString("partExtension", ""); }
	public String getSourceType() { return rule.getString("sourceType", ""); }
	public String getSubType() { return rule.getString("subType", ""); }
	/**
	 * Flags missing from the page read false.
	 */
	public boolean isUpdateOnly() { return rule.getBoolean("updateOnly", false); }
	public boolean isForceUpdate() { return rule.getBoolean("forceUpdate", false); }

	/**
	 * @return a new modifiable map of the rule's conversion parameters
	 */
	public Map<String, String> parametersAsMap() {
		Map<String, String> parameters = new HashMap<>();
		// Without "parameters" the map is empty. Every parameter value must be a JSON string, or
		// the cast throws ClassCastException.
		JsonObject json = rule.containsKey("parameters") ? rule.getJsonObject("parameters") : JsonObject.EMPTY_JSON_OBJECT;
		json.forEach((key, value) -> parameters.put(key, ((JsonString) value).getString()));
		return parameters;
	}

	/**
	 * @return the rule as it stands on the DO rules page
	 */
	public JsonObject toJson() {
		// This returns the same object, not a copy. JSON-P objects cannot be changed.
		return rule;
	}

	@Override
	public String toString() {
		return rule.toString();
	}
}
