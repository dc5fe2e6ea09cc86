package com.lanvebex.donavservices;

import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.HashMap;
import java.util.Map;

/**
 * One stream of a representation, as its StreamDescriptors attribute describes it: its role
 * (master, linkable or derived), its late type, its persistency type, whether it is in sync and
 * the conversion parameters it was made with.
 */
public class StreamDescriptor implements IENODOStream {

	public static final String ROLE_MASTER = "master";
	public static final String ROLE_LINKABLE = "linkable";
	public static final String ROLE_DERIVED = "derived";

	private final JsonObject descriptor;

	public StreamDescriptor(JsonObject descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * A missing key gives "" rather than null, so a stream with no role matches none of the roles.
	 */
	public String getRole() { return descriptor.getString("role", ""); }
	public String getTypeLate() { return descriptor.getString("typeLate", ""); }
	public String getPersistencyType() { return descriptor.getString("persistencyType", ""); }

	@Override
	public boolean getSynchroStatus() {
		// A descriptor with no "synchro" key counts as out of sync.
		return descriptor.getBoolean("synchro", false);
	}

	/**
	 * @return the conversion parameters the stream was made with
	 */
	public Map<String, String> getParameters() {
		Map<String, String> parameters = new HashMap<>();
		// A stream with no "parameters" key gives an empty map.
		JsonObject json = descriptor.containsKey("parameters") ? descriptor.getJsonObject("parameters") : JsonObject.EMPTY_JSON_OBJECT;
		// Every parameter value must be a JSON string. An unquoted number such as 0.001 fails the
		// cast with a ClassCastException.
		json.forEach((key, value) -> parameters.put(key, ((JsonString) value).getString()));
		return parameters;
	}

	@Override
	public String toString() {
		return descriptor.toString();
	}
}
