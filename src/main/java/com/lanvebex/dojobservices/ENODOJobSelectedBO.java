package com.lanvebex.dojobservices;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class has the aim to describe the input .
 * Types PLM accepted: Rep or family
 * List XCAD model configurations
 */
public class ENODOJobSelectedBO {

	private static final Logger _log = LoggerFactory.getLogger(ENODOJobSelectedBO.class);

	public static final String CAD_ORIGIN = "CADOrigin";
	private String modelType;
	private String modelIdentifier;
	private String siteId = "";
	
	// Reference Families found from the input Item
	private Map<String, ENODOJobXcadConfig> mapxCadConfig = null;
	private Map<String, String> BOAttributes = null;
	
	// Constant for the Streams attributes to request to the PLM
	public static final String FILE_FORMAT_INFO = "format";
	public static final String FILE_INFO = "fileInfo";
	public static final String FILE_OBJECT_ID = "objectPhysicalID";
	public static final String FILE_FORMAT = "1";
	public static final String FILE_SIZE = "fileSize";

	public static final String REP_TYPE = "RepType";
	public static final String REP_TITLE = "RepTitle";
	public static final String REP_NAME = "RepName";
	public static final String REP_REVISION = "RepRevision";
	public static final String REF_TYPE = "RefType";
	public static final String REF_TITLE = "RefTitle";
	public static final String REF_NAME = "RefName";
	public static final String REF_REVISION = "RefRevision";

	/**
	 * Parametrized constructor
	 * @param modelType - XCAD model type
	 * @param modelIdentifier - model Identifier
	 * @param expectedConfigCount - expected nb XCAD configs generated from this model
	 * 
	 */
	public ENODOJobSelectedBO(String modelType, String modelIdentifier, int expectedConfigCount ) {		
		this.modelType = modelType;
		this.modelIdentifier = modelIdentifier;

		// Sizes the map from the hint only when it is positive; zero or negative falls back to the
		// default capacity.
		if (expectedConfigCount > 0) {
			this.mapxCadConfig = new HashMap<>(expectedConfigCount);
		} else {
			this.mapxCadConfig = new HashMap<>();
		}
		this.BOAttributes = new HashMap<>(12);
	}

	/**
	 * Parametrized constructor
	 * @param modelType - XCAD model type
	 * @param modelIdentifier - model Identifier
	 * @param oMapConfig - config (reference) physical ids mapped to their reference types
	 */
	public ENODOJobSelectedBO(String modelType, String modelIdentifier, Map<String, String> oMapConfig) {		
		this.modelType = modelType;
		this.modelIdentifier = modelIdentifier;
		
		
		// A null map is treated as having no configs.
		int nbConfig = (oMapConfig != null) ? oMapConfig.size() : 0;
		 
		// Add the configs to the Internal Map
		if (nbConfig > 0) {
			mapxCadConfig = new HashMap<>(nbConfig);
			for (Entry<String, String> entry : oMapConfig.entrySet()) {
				// The map key becomes the lookup key of the internal map.
				addMapFamilyObjects(entry.getValue(), entry.getKey());
			}
		} else {
			this.mapxCadConfig = new HashMap<>();
		}
		this.BOAttributes = new HashMap<>(12);
	}

	public String getModelType() {
		return modelType;
	}

	public String getModelIdentifier() {
		return modelIdentifier;
	}
	
	public final int getNbConfig() {
		return (mapxCadConfig == null) ? 0 : mapxCadConfig.size();
	}

	public void addMapFamilyObjects(String pRefType, String pRefPhysicalId) {
		// The rep physical id and type are left empty, to be filled from the reference's 3DPart rep.
		this.addFamilyObjects(pRefType, pRefPhysicalId, "", "", "");
	}
		
	public void addFamilyObjects(String pRefType, String pConfigPhysicalId, String pConfigName, String pRepPhysicalId, String pRepType) {

		ENODOJobXcadConfig xCADConfig = new ENODOJobXcadConfig(pConfigPhysicalId, pRefType, pConfigName );
		xCADConfig.setConfigName(pConfigName);
		xCADConfig.setRepPhysicalId(pRepPhysicalId);
		xCADConfig.setRepType(pRepType);

		if (mapxCadConfig == null) {
			mapxCadConfig = new HashMap<>();
		}
		// A config with the same physical id replaces the earlier one, so duplicate ids keep only
		// the last call.
		mapxCadConfig.put(pConfigPhysicalId, xCADConfig);
	}

	/* 
	* Internal Use - Sort the structure in this Bo instance
	* Sorts by the itemInternalId
	* Will also allow to define the pre-req config when its a create case
	* OutPut: XCADConfigList sorted by ItemInternalID
	* 
	*/
	@SuppressWarnings("unchecked")
	public boolean sortAndDefinePreqForXCADConfigs() {

		try {
			// Convert Map values to List
			List<Map.Entry<String, ENODOJobXcadConfig>> listConf = new LinkedList<Entry<String, ENODOJobXcadConfig>>(
																									this.mapxCadConfig.entrySet());

			// Sort the list
			Collections.sort(listConf, new Comparator<Map.Entry<String, ENODOJobXcadConfig>>() {
				@Override
				public int compare(Entry<String, ENODOJobXcadConfig> o1, Entry<String, ENODOJobXcadConfig> o2)
				{
					// Orders configs by ascending item internal id; entries with equal ids keep
					// the map's iteration order, since the sort is stable but HashMap order is not
					// defined.
					return Short.compare(o1.getValue().getItemInternalID(), o2.getValue().getItemInternalID());
				}
			});

			// Define the prerequisite config
			for (int i = listConf.size() - 1; i > 0; --i) {
				if (listConf.get(i).getValue().isCreateCase()) {
					short prereqItemInternalID = listConf.get(i-1).getValue().getItemInternalID();
					listConf.get(i).getValue().setprereqItemInternalID( prereqItemInternalID );
				}
			}
			_log.debug("Sorted XCADConfig List = {}", listConf.toString());
			return true;
		} catch (Exception e) {
			_log.error("Error in sortAndDefinePreqForXCADConfigs", e);
			return false;
		}
	}

	Set<String> getRefPhysicalIds() {
		// Returns the live key set of the internal map, so removing from it removes configs; an
		// empty new set is returned only when the map is null.
		return (mapxCadConfig == null) ? new HashSet<>() : mapxCadConfig.keySet();
	}
		
	ENODOJobXcadConfig getXCADConfig(String refPhysicalId) {
		return mapxCadConfig.get(refPhysicalId);
	}
	
	public boolean setConfigName(String refPhysicalId, String configName) {
		ENODOJobXcadConfig xConfig = mapxCadConfig.get(refPhysicalId);
		if (xConfig == null)
			return false;
		xConfig.setConfigName(configName);
		return true;
	}
	
	public String getConfigName(String refPhysicalId) {
		if (Objects.nonNull(mapxCadConfig)) {
			ENODOJobXcadConfig xConfig = mapxCadConfig.get(refPhysicalId);
			return (xConfig == null) ? "" : xConfig.getConfigName();
		}
		return "";	
	}

	public short getConfigInternalID(String refPhysicalId) {
		if (Objects.nonNull(mapxCadConfig)) {
			ENODOJobXcadConfig xConfig = mapxCadConfig.get(refPhysicalId);
			return (xConfig == null) ? 0 : xConfig.getItemInternalID();
		}
		return 0;	
	}

	public short getPrereqConfigInternalID(String refPhysicalId) {
		if (Objects.nonNull(mapxCadConfig)) {
			ENODOJobXcadConfig xConfig = mapxCadConfig.get(refPhysicalId);
			// -1 marks an unknown config, unlike the 0 returned for its internal id.
			return (xConfig == null) ? -1 : xConfig.getprereqItemInternalID();
		}
		return -1;	
	}

	public String getRefType(String refPhysicalId) {
		// Unlike the other getters, this one and the setters below assume the map is not null.
		ENODOJobXcadConfig xConfig = mapxCadConfig.get(refPhysicalId);
		return (xConfig == null) ? "" : xConfig.getRefType();
	}
	
	public boolean setRepPhysicalId(String refPhysicalId, String repPhysicalId) {
		ENODOJobXcadConfig xConfig = mapxCadConfig.get(refPhysicalId);
		if (xConfig == null)
			return false;
		xConfig.setRepPhysicalId(repPhysicalId);
		return true;
	}

	public String getRepPhysicalId(String refPhysicalId) {
		ENODOJobXcadConfig xConfig = mapxCadConfig.get(refPhysicalId);		
		return (xConfig == null) ? "" : xConfig.getRepPhysicalId();
	}
	
	public boolean setRepType(String refPhysicalId, String repType) {
		ENODOJobXcadConfig xConfig = mapxCadConfig.get(refPhysicalId);
		if (xConfig == null)
			return false;
		xConfig.setRepType(repType);
		return true;
	}

	public String getRepType(String refPhysicalId) {
		ENODOJobXcadConfig xConfig = mapxCadConfig.get(refPhysicalId);		
		return (xConfig == null) ? "" : xConfig.getRepType();
	}
	
	/*****************************************
	 * 
	 * Add or retrieve the Attribute value of a BO
	 *
	 ******************************************/
	public String addBOAttribute(String attributeName, String attributeValue) {
		// Returns the previous value stored under that name, or null when the attribute is new.
		return BOAttributes.put(attributeName, attributeValue);
	}
	
	public String getBOAttributeValue(String attributeName) {
		return BOAttributes.get(attributeName);
	}

	/**
	 * @return title built from the Ref attributes, or the Rep attributes when no Ref name is set
	 */
	public String generateJobTitle() {
		StringBuilder jobTitle = new StringBuilder(128);
		String refName = this.getBOAttributeValue(REF_NAME);
		// Ref attributes win when a Ref name is set; other Ref attributes that are missing are
		// appended as the text "null". With neither name set the title is empty.
		if (refName != null && !refName.isEmpty()) {
			jobTitle.append(this.getBOAttributeValue(REF_TITLE))
					.append('_')
					.append(this.getBOAttributeValue(REF_NAME))
					.append('_')
					.append(this.getBOAttributeValue(REF_REVISION));			
		} else {
			String repName = this.getBOAttributeValue(REP_NAME);
			if (repName != null && !repName.isEmpty()) {
				jobTitle.append(this.getBOAttributeValue(REP_TITLE))
						.append('_')
						.append(this.getBOAttributeValue(REP_NAME))
						.append('_')
						.append(this.getBOAttributeValue(REP_REVISION));
			}
		}
		return jobTitle.toString();
	}

	/**
	 * @return job name built from the Rep name, revision and current nano time, or empty
	 */
	public String generateJobName() {
		StringBuilder jobName = new StringBuilder(128);
		String repName = this.getBOAttributeValue(REP_NAME);
		if (repName != null && !repName.isEmpty()) {
			jobName.append("DOJob_")
					.append(this.getBOAttributeValue(REP_NAME))
					.append('_')
					.append(this.getBOAttributeValue(REP_REVISION))
					.append('_')
					.append(System.nanoTime());
		}
		return jobName.toString();
	}
	
	public String getSiteId() {
		return siteId;
	}
	
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public int getRepSize() {
		String fileSize = BOAttributes.get(FILE_SIZE);
		// Throws when the file size attribute was never added, and when it is not a plain integer.
		int size = fileSize.isEmpty() ? 0 : Integer.parseInt(fileSize);
		_log.debug("authoring stream size = {}", size);
		return size;
	}
	
	/**
	 * @return the request body to retrieve the siteId, or null when the file info is missing
	 */
	public JsonObjectBuilder getJsonForSiteId() {
		String fileName = BOAttributes.get(FILE_INFO);
		
		String objectId = BOAttributes.get(FILE_OBJECT_ID);
		JsonObjectBuilder jsonReqSiteID = null;
		// Without a file info value no request is built and null is returned, so callers must
		// check for null; a missing object id is not checked here.
		if (fileName != null && !fileName.isEmpty()) {
			jsonReqSiteID = Json.createObjectBuilder();
			jsonReqSiteID.add("id", objectId);
			jsonReqSiteID.add(FILE_FORMAT_INFO, FILE_FORMAT);
			jsonReqSiteID.add("filename", fileName);
		}
		else {
			_log.error("can't retreive info to request siteId");
		}
		return jsonReqSiteID;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(256);
		sb.append("modelType:").append(this.getModelType()).append(", identifier:");
		sb.append(this.getModelIdentifier()).append(", siteID:").append(this.getSiteId());
		return sb.toString();
	}
}
