package com.lanvebex.donavservices;

import jakarta.json.Json;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * The streams of a representation, parsed from its StreamDescriptors attribute (a JSON array);
 * an empty attribute gives an empty list.
 */
public class StreamDescriptorList extends ArrayList<StreamDescriptor> {

	public StreamDescriptorList(String streamDescriptors) {
		// Null or blank input gives an empty list. Any other input must be a JSON array of
		// objects, or parsing throws.
		if (streamDescriptors != null && !streamDescriptors.isBlank()) {
			Json.createReader(new StringReader(streamDescriptors)).readArray()
					.forEach(descriptor -> add(new StreamDescriptor(descriptor.asJsonObject())));
		}
	}

	/** @return the master (authoring) stream, or null */
	public StreamDescriptor getMasterSD() {
		return first(StreamDescriptor.ROLE_MASTER);
	}

	/** @return the linkable stream, or null */
	public StreamDescriptor getLinkableSD() {
		return first(StreamDescriptor.ROLE_LINKABLE);
	}

	private StreamDescriptor first(String role) {
		// When several streams share a role, the first one in array order wins.
		return stream().filter(descriptor -> role.equals(descriptor.getRole())).findFirst().orElse(null);
	}
}
