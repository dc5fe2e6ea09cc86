/*
 * Holds two string maps for a job: file names keyed by object id, and converter input values keyed
 * by attribute name. The constructor fills both fields with HashMaps, so the getters' casts
 * succeed.
 */
package com.lanvebex.dojobservices;

import java.util.HashMap;
import java.util.Map;

public class PLMDOJobParameters {
	
	private Map<String, String> mapFamilyObjects = null;
	private Map<String, String> mapConversionInputs = null;
	

	public PLMDOJobParameters() {
		mapFamilyObjects = new HashMap<String, String>();
		mapConversionInputs = new HashMap<String, String>();
	}
	
	public void addMapFamilyObjects(String fileName, String objectId) {
		// Keyed by objectId rather than by the first argument, so a repeated objectId replaces its
		// earlier file name.
		mapFamilyObjects.put(objectId, fileName);
	}

	public void addMapConversionInputs(String converterInputAttributeName, String converterInputAttributeValue) {
		mapConversionInputs.put(converterInputAttributeName, converterInputAttributeValue);
	}
	
	public HashMap<String, String> getMapFamilyObjects() throws Exception {
		return (HashMap<String, String>) mapFamilyObjects;
	}
	
	public HashMap<String, String> getMapConversionInputs() throws Exception {
		return (HashMap<String, String>) mapConversionInputs;
	}
	
}
