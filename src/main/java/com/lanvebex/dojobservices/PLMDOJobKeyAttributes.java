/*
 * Holds the settings of one derived-output conversion job around a single ENODOJobSelectedBO, and
 * passes model, configuration, representation, site and attribute queries straight to that object.
 * Rule settings arrive either through setDORuleAttributes or through setStreamIDs, which finds the
 * rule matching ruleId or, when there is none, computes the stream ids with
 * DerivedFormatMgtUtils.computeStreamID. The input identifier, job name, job title and category
 * getters fill a blank field from the selected BO on first use and keep the result, so reading
 * them can change state. The stream setters replace null or empty input with defaults, and the
 * output stream setter can also raise the job priority.
 */
package com.lanvebex.dojobservices;

import com.lanvebex.derivedoutput.derivedformatmanagement.DerivedFormatMgtUtils;
import com.lanvebex.derivedoutput.derivedoutputrules.utils.DerivedOutputRule;
import com.lanvebex.derivedoutput.dointerfaces.IPLMDOJobKeyAttributes;

import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class holding BO selected for derived output and job information.
 */

public class PLMDOJobKeyAttributes implements IPLMDOJobKeyAttributes
{

	private static final Logger _log = LoggerFactory.getLogger(PLMDOJobKeyAttributes.class);

	/**
	 * Set by every constructor; each delegating method below dereferences it.
	 */
	private ENODOJobSelectedBO selectedBO = null;
	// can be a phys-Id of model or a representation/STEP/Derivation
	private String 		InputPhysicalID = "";
	private String 		ruleId = "";
	private String 		source = "";
	private String 		target = "";
	private String 		usage = "";
	private String 		JobPhysicalId = "";
	private String		postProcessAction = "";
	private String 		category = "";
	private String 		converter = "";
    /**
     * Starts at 2; setOutputStreamId can raise it to 8 or 10, and setJobPriority turns any value
     * at or below zero into 0.
     */
    private int			jobPriority = 2;
    private String		existingJobsName = "";

	/**
	 * Has no setter here; getJobName fills it from the selected BO the first time it is read while
	 * blank.
	 */
	private String 		_JobName = ""; // JobName : objectname
	private String 		_JobTitle = ""; // to display
	private boolean		_UpdateOnly = false;
    private boolean		forceUpdate = false;
	private String		outputStreamId = "";
	private String		inputStreamId = "";
	private String		partExtension = ""; 
	private String		sourceType = ""; 
	private String		subType = "";
	/**
	 * Stays -1 until setForConvAdmin is called, which then stores 1 for true or 0 for false.
	 */
	private byte ForConvAdmin = -1;
	private String convUser="";
    private String		doTitle = "";

	// copies the job attributes onto a new selected BO
	public PLMDOJobKeyAttributes(PLMDOJobKeyAttributes attributes, String modelType, String modelIdentifier) {
		// The new selected BO is built from the given type and identifier, so InputPhysicalID
		// becomes that model identifier and is not taken from the source; site id and BO
		// attributes held by the source's selected BO are not carried over.
		this(new ENODOJobSelectedBO(modelType, modelIdentifier, 0));
		ruleId = attributes.ruleId;
		source = attributes.source;
		target = attributes.target;
		usage = attributes.usage;
		JobPhysicalId = attributes.JobPhysicalId;
		postProcessAction = attributes.postProcessAction;
		category = attributes.category;
		converter = attributes.converter;
		jobPriority = attributes.jobPriority;
		existingJobsName = attributes.existingJobsName;
		_JobName = attributes._JobName;
		_JobTitle = attributes._JobTitle;
		_UpdateOnly = attributes._UpdateOnly;
		forceUpdate = attributes.forceUpdate;
		outputStreamId = attributes.outputStreamId;
		inputStreamId = attributes.inputStreamId;
		partExtension = attributes.partExtension;
		sourceType = attributes.sourceType;
		// Assigns the same map instance, so a later addMapConversionInputs on either object
		// changes the conversion inputs of both.
		mapConversionInputs = attributes.mapConversionInputs;
		createStatus = attributes.createStatus;
		subType = attributes.subType;
		convUser = attributes.convUser;
		ForConvAdmin = attributes.ForConvAdmin;
		doTitle = attributes.doTitle;
	}
    
	public String getSubType() {
		return subType;
	}


	public void setSubType(String subType) {
		this.subType = subType;
	}


	public String getSourceType() {
		return sourceType;
	}


	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}


	public String getPartExtension() {
		return partExtension;
	}


	public void setPartExtension(String partExtension) {
		this.partExtension = partExtension;
	}


	public String getOutputStreamId() {
		return outputStreamId;
	}


	public void setOutputStreamId(String outStreamId) {
		// An empty or null id falls back to the current target, so the target must be set first;
		// for example, with target "pdf", setOutputStreamId("") stores "pdf".
		if(null != outStreamId && !outStreamId.isEmpty())
			outputStreamId = outStreamId;
		else 
			outputStreamId = this.getTarget();
		
		// Priority is checked against the argument, not the stored value, so a fallback to target
		// never changes priority; other ids leave the current priority as it is.
		if("authoringvisu".equals(outStreamId))
			jobPriority=10;
		else if("linkable".equals(outStreamId))
			jobPriority=8;
	}


	public String getInputStreamId() {
		return inputStreamId;
	}


	public void setInputStreamId(String inStreamId) {
		// Null or empty input is stored as "authoring".
		if(null != inStreamId && !inStreamId.isEmpty())
			inputStreamId = inStreamId;
		else 
			inputStreamId = "authoring";
	}


	public String getConverter() {
		return converter;
	}


	public void setConverter(String converter) {
		this.converter = converter;
	}


	public boolean updateOnly() {
		return _UpdateOnly;
	}


	public void setUpdateOnly(boolean isUpdateOnly) {
		this._UpdateOnly = isUpdateOnly;
	}
	
	public boolean isForceUpdate() {
		return forceUpdate;
	}


	public void setForceUpdate(boolean forceused) {
		this.forceUpdate = forceused;
	}


	public String getConvUser() {
		return convUser;
	}


	public void setConvUser(String convUser) {
		this.convUser = convUser;
	}


	public enum JobCreateStatus { 
		toKeep, // to keep as is and no warning required	
		useless, // cannot do anything
		realDuplicate, // create duplicate job(s) only when force job creation is used
		duplicateButUser, // signals a duplicate but belonging to another user => issue warning to user that computation item will be updated
		duplicateButPriority, // signals a duplicate but with lower priority => issue warning to user saying it will be kept or promoted
		inputDuplicate, // signals a duplicate but for another DO rule => quiet update of job with target (output -> stream, or format)
		duplicateButLowPriority, failure, NotSupported, duplicateButSizeChanged, duplicateButSameSize;

	};
    /**
     * Copied by the copy constructor; only toKeep is assigned inside this class.
     */
    private JobCreateStatus createStatus = JobCreateStatus.toKeep;
	/**
	 * Although declared after the copy constructor, this initializer runs before any constructor
	 * body, so the copy constructor's assignment replaces this empty map.
	 */
	private Map<String, String> mapConversionInputs = new HashMap<>();
    
	public PLMDOJobKeyAttributes(ENODOJobSelectedBO bo) {
		 // Uses the model identifier as the input identifier.
		 this(bo, bo.getModelIdentifier());
	}
	
	public PLMDOJobKeyAttributes(ENODOJobSelectedBO bo, String identifier) {
		selectedBO = bo;
		// The identifier may differ from the model identifier; if it is null or empty,
		// getInputIdentifier later falls back to the model identifier.
		InputPhysicalID = identifier;
	}
	
	public String getInputIdentifier() { 
		if(null == InputPhysicalID || InputPhysicalID.isEmpty())
			InputPhysicalID = selectedBO.getModelIdentifier();
		return InputPhysicalID; 
	}

    // populates DO rule related attributes
	void setDORuleAttributes(DerivedOutputRule rule, String postProcessingBatchId) {
		ruleId = rule.getRuleId();
		source= rule.getSource();
		// Target must be assigned before setOutputStreamId below, because that setter falls back
		// to target when the rule has no output stream id.
		target = rule.getTarget();
		converter = rule.getConverter();
		// Assigned directly, so setCategory's blank check and bracket stripping do not apply here;
		// a blank value is later refilled by getCategory.
		category = rule.getCategory();
		setInputStreamId(rule.getInputStreamId());
		setOutputStreamId(rule.getOutputStreamId());

		setUpdateOnly(rule.isUpdateOnly());
		setForceUpdate(rule.isForceUpdate());

		setConvUser(rule.getConvUser()); 

		Map<String, String> rltParametersMap = rule.parametersAsMap();
		// A null or empty parameter map keeps the previous conversion inputs; otherwise the rule's
		// map object is stored as returned.
		if(rltParametersMap != null && !rltParametersMap.isEmpty()) 
			setMapConversionInputs(rltParametersMap); // keep additional conversion settings

		if(null != postProcessingBatchId && !postProcessingBatchId.isEmpty())
			addMapConversionInputs("PostProcessingBatch", postProcessingBatchId);

		partExtension = rule.getPartExtension();
		sourceType	= rule.getSourceType();
		subType = rule.getSubType();
	}
	
	boolean sortAndDefinePreqForXCADConfigs() {
		return selectedBO.sortAndDefinePreqForXCADConfigs();
	}

	public String getModelType() { return selectedBO.getModelType(); }
	public String getModelIdentifier() { return selectedBO.getModelIdentifier(); }
	public final int getNbConfig() { return selectedBO.getNbConfig(); };

	public void setRuleId(String operationId) { ruleId = operationId; }
	public String getRuleId() { return ruleId; } 
	public void setSource(String src) { source = src; } 
	public String getSource() { return source; } 
	public void setTarget(String targ) { target = targ; } 
	public String getTarget() { return target; }
	public void setUsage(String use) { usage = use; }
	public String getUsage() { return usage; }
	
	public String getJobName() { 
		// The name is generated only once; later changes to the selected BO do not regenerate it.
		if(null == _JobName || _JobName.isEmpty()) 
			_JobName = selectedBO.generateJobName();
		return _JobName; 
	}
	
	
	public String getJobPhysicalId() { return JobPhysicalId; }
	public void setJobPhysicalId(String physId) { JobPhysicalId = physId; }

	public String getPostProcessAction() {
		return postProcessAction;
	}
	public void setPostProcessAction(String postProcessAction) {
		this.postProcessAction = postProcessAction;
	}

	public String getJobTitle() { 
		if(null == _JobTitle || _JobTitle.isEmpty()) 
			_JobTitle = selectedBO.generateJobTitle();
		return _JobTitle; 
	}

	public String getCategory() { 
		// Falls back to the BO's CADOrigin attribute and stores it; when that attribute is blank
		// the lookup is repeated on every call.
		if(null == category || category.isEmpty())
			category = selectedBO.getBOAttributeValue("CADOrigin");
		if(null == category) category = ""; // never return null
		return category; 
	}
	public void setCategory(String cat) {
		// Null or empty input is ignored, so an existing category is kept.
		if(null != cat && !cat.isEmpty()) {
			if (cat.startsWith("["))
				category = cat.substring(1, cat.length() - 1);
			else
				category = cat;
		}
	}


	public JobCreateStatus getJobCreateStatus() { return createStatus; }
	public void setJobCreateStatus(JobCreateStatus status) { createStatus = status; }

	public void addMapConversionInputs(String key, String value) { 
		// Writes into whichever map is currently held, which may be shared with a copy or with a
		// rule's parameter map; an equal key overwrites the old value.
		mapConversionInputs.put(key, value); 
	}

	public void setMapConversionInputs(Map<String, String> rltParametersMap) { 
		// Stores the given map itself, so later changes made through either reference are seen by
		// both.
		mapConversionInputs = rltParametersMap;
	}
	
	public Map<String, String> getMapConversionInputs() { return mapConversionInputs; }
	
	public void addMapFamilyObjects(String refType, String refPhysicalId) { selectedBO.addMapFamilyObjects(refType, refPhysicalId); } 

	public Set<String> getRefPhysicalIds() { return selectedBO.getRefPhysicalIds(); }
	ENODOJobXcadConfig getXCADConfig(String xcadConfigId) { return selectedBO.getXCADConfig(xcadConfigId); }
	public String getRefType(String targetReqId) { return selectedBO.getRefType(targetReqId); }
	public String getConfigName(String targetReqId) { return selectedBO.getConfigName(targetReqId); }
	public short getConfigInternalID(String targetReqId) { return selectedBO.getConfigInternalID(targetReqId); } 
	public short getPrereqConfigInternalID(String targetReqId) { return selectedBO.getPrereqConfigInternalID(targetReqId); }
	public String getRepPhysicalId(String targetReqId) { return selectedBO.getRepPhysicalId(targetReqId); }
	public String getRepType(String targetReqId) { return selectedBO.getRepType(targetReqId);}
	public String getSiteId() { return selectedBO.getSiteId(); }
	public JsonObjectBuilder getJsonForSiteId() { return selectedBO.getJsonForSiteId(); }
	public void setSiteId(String siteId) { selectedBO.setSiteId(siteId); }
	
	public Integer getJobPriority() { return jobPriority; } 
	public void setJobPriority(Integer priority) { 
		// For example, -3 is stored as 0, while 5 is stored unchanged.
		if(priority<=0) priority = 0;
		jobPriority = priority; 
	}
	
	public String getExistingJobsName() { return existingJobsName; }
	public void setExistingJobsName(String jobName) { existingJobsName = jobName; }

	public String addBOAttribute(String key, String value) { return selectedBO.addBOAttribute(key, value); }
	
	
	public String getBOAttributeValue(String key) { return selectedBO.getBOAttributeValue(key); }

	
	public boolean setRepPhysicalId(String targetReqId, String targetPhysicalId) { return selectedBO.setRepPhysicalId(targetReqId, targetPhysicalId); }


	public boolean setRepType(String targetReqId, String targetReqType) { return selectedBO.setRepType(targetReqId, targetReqType); }


	public boolean setConfigName(String targetReqId, String newValue) { return selectedBO.setConfigName(targetReqId, newValue); }
	
	/**
	 * To set Input and output stream id using the rule id from the list of rules,
	 * or computed from category, source and target when no rule applies
	 */
	public void setStreamIDs(List<DerivedOutputRule> rules) {
		// This branch is taken when there are no rules or no rule id, and it works only from
		// category, source, target and the current conversion inputs.
		if(null == rules || rules.isEmpty() || ruleId.isEmpty()) {
			_log.debug("Rule ID is not present: Fetching streamids from computeStreamID method:");
			var streamIds = DerivedFormatMgtUtils.computeStreamID(category, source, target, "", "", mapConversionInputs);
			String inStreamId = streamIds.get("inputStreamId");
			String outStreamId = streamIds.get("outputStreamId");
			_log.debug("Setting, InputStreamID : {} and OutputStreamID : {} from computeStreamID method:", inStreamId, outStreamId);
			setInputStreamId(inStreamId);
			setOutputStreamId(outStreamId);
			// A default converter is set only when none is set yet and the target is neither of
			// the two excluded formats.
			if(converter.isEmpty() && !target.equals("XVL") && !target.equals("xv2")) {
				setConverter("3DEXPERIENCE");
			}
		}
		else {
			try {
				// The first rule with an equal id wins; when none matches, no attribute changes.
				for(DerivedOutputRule elt : rules) {
					String itsRuleId = elt.getRuleId();
					if(this.ruleId.equals(itsRuleId)){
						// A null batch id means no PostProcessingBatch entry is added on this
						// path.
						setDORuleAttributes(elt, null);
						break;
					}
				}
			}catch(Exception exc) {
				_log.error("Cannot get list of DO rules from Page Object", exc); 
				exc.printStackTrace();
			}					
		}
	
}
	
	@Override
	public String toString() 
	{
		// getJobName and getJobTitle below fill blank fields from the selected BO, so logging this
		// object can change its state.
		final StringBuffer strBuffer = new StringBuffer(512);
		// Reads the field rather than getCategory, so a category not yet filled from CADOrigin
		// prints as empty or null.
		strBuffer.append("category(CADOrigin) ").append(category);
		strBuffer.append(", selectedBO : ").append(selectedBO);
		strBuffer.append(", source : ").append(source).append("--> target :").append(target);
		strBuffer.append(", category=").append(category);
		strBuffer.append(", sourceType : ").append(sourceType);
		strBuffer.append(", usage : ").append(usage);
		strBuffer.append(", siteId : ").append(getSiteId());
		strBuffer.append(", ruleId : ").append(getRuleId());
		strBuffer.append(", JobName : ").append(getJobName());
		strBuffer.append(", JobTitle : ").append(getJobTitle());
		strBuffer.append(", JobPriority : ").append(getJobPriority());
		strBuffer.append(", _UpdateOnly : " ).append(updateOnly());
		strBuffer.append(", forceUpdate : " ).append(isForceUpdate());
		strBuffer.append(", _InputStreamId : " ).append(getInputStreamId());
		strBuffer.append(", _OutputStreamId : " ).append(getOutputStreamId());
		strBuffer.append(", isForConvAdmin : " ).append(getForConvAdmin());
		strBuffer.append(", DOTitle : " ).append(getDOTitle());
		return strBuffer.toString();
	}

	public byte getForConvAdmin() {
		return ForConvAdmin;
	}

	public void setForConvAdmin(boolean isForConvAdmin) {
		    // Only 1 or 0 can be stored here; -1 remains only until the first call.
		    if(isForConvAdmin)
		    	ForConvAdmin = 1;
		    else
		    	ForConvAdmin = 0;
		
	}

	public String getDOTitle() {
		return this.doTitle;
	}
	public void setDOTitle(String title) {
		this.doTitle=title;
	}
	
}
