/*
 * Creates derived-output conversion jobs as ENODerivedOutputJob business objects, and reports the
 * jobs that already exist for given object ids. The constructor loads the derived-output rules and
 * the site list once, and rule lookups, stream ids and default parameters all read that rule list.
 * createDerivedFormatJobs decides, per input, whether the conversion administration service takes
 * it and splits some family inputs. Inside one transaction it then runs batches of inputs through
 * validation, bulk database selects and createDOJob. After the commit, running jobs are forwarded
 * to the service and put back to submitted when the forward fails.
 */
package com.lanvebex.dojobservices;

import com.lanvebex.derivedoutput.derivedformatmanagement.DerivedFormatMgtUtils;
import com.lanvebex.derivedoutput.derivedoutputrules.utils.DerivedOutputRule;
import com.lanvebex.derivedoutput.derivedoutputrules.utils.ENOGetDORules;
import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.derivedoutput.docommonservices.ENODOConvAdminFwd;
import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.donavservices.ENODOJobCompletionServices;
import com.lanvebex.donavservices.StreamDescriptor;
import com.lanvebex.donavservices.StreamDescriptorList;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.MultiValueSelects;
import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.db.MQLCommand;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLMDerivedFormatJobServices {
	private static final Logger _log = LoggerFactory.getLogger(PLMDerivedFormatJobServices.class);
	
	// Conversion Job default "template"
	private static final String JOB_REV                   = "1";
	/**
	 * Every job is created under this policy with revision JOB_REV. resetDOJob finds a job again
	 * by the same type, name, revision and vault, so these values must stay in step with it.
	 */
	private static final String JOB_POLICY                = "Job"; 
	/**
	 * Key of the job name in each per-job report map. The skipped branches of the batch loop write
	 * the same literal, and the success list reads it back to build successJobNames.
	 */
	private static final String JOB_NAME                  = "jobName";
	
	// Job Attributes  
	private static final String ATTR_ALLOWREEXECUTE       = "Allow Reexecute";
	private static final String ATTR_ACTIONONCOMPLETION   = "Action On Completion";
	/**
	 * Receives the JSON that createDOJob builds: version, conversion inputs, configurations,
	 * stream ids and an optional title.
	 */
	private static final String ATTR_ENOBATCHPARAM        = "ENOBatchInputParameters";

	// Job Attribute Values   
	private static final String ATTRVAL_ALLOWREEXECUTE_NO      = "No";
	/**
	 * Every created job gets these fixed values: re-execution is not allowed and no action runs on
	 * completion.
	 */
	private static final String ATTRVAL_ACTIONONCOMPLETION_NONE = "None";

	// for ReferenceCatalog
	private static final String attrDOObjectFileFormat         = "format[1]";  
	private static final String attrDOObjectFileFormatInfo     = attrDOObjectFileFormat + ".file.name";  
	private static final String attrDOObjectFileFormatSize     = attrDOObjectFileFormat + ".file.size";  
	
	/**
	 * Key under which computeBulkBOAttributes stores the CAD file origin of a representation in
	 * the job's BO attribute map. The rule check later compares this value with the rule category.
	 */
	public static final String CAD_ORIGIN                = "CADOrigin";
	public static final String PARTEXTENSION             = "PartExtension";
	
	// Maximum number of jobs to be created in a single batch
	private static final int JOB_BATCH_SIZE = 900;
	
	/**
	 * Read once, when the class loads. If the variable is unset this is null, so no converter
	 * string can equal it, and the partner exception for ExactGeometry in
	 * setDefaultConversionParameters then never applies.
	 */
	private static final String linkableNotReadyForProduction = System.getenv("LINKABLE_NOT_READY_FOR_PRODUCTION");
	
	/**
	 * When true, the batch step skips the validator's sync-status check of existing derived
	 * outputs. The field is public and can also be set through setSkipSyncStatusCheck.
	 */
	public boolean _SkipSyncStatusCheck = false;
	
	// Our internal ENODOCommon instance 
	private ENODOCommon enoDO = null;
	
	// List of rules fetched from DO rules PageObject
	List<DerivedOutputRule> doRules; 
	
	/**
	 * Site names from listSites. The list stays null if loading the rules throws first in the
	 * constructor, and IsMultiSite treats a null list as a single site.
	 */
	List<String> lSiteList;
	
	
	
	//---------------------------------------------------------------------------
	boolean IsMultiSite() {
		// A multi-site installation means more than one site is listed; a null, empty or one-entry
		// list gives false. computeBulkBOAttributes calls this once more for every job, and each
		// call logs at debug.
		boolean bOK = false;
		if (lSiteList != null) {
			if (lSiteList.size() > 1) 
				bOK = true;
		}
		_log.debug("multiSite {}",bOK);
		return bOK;
	}
	

	//---------------------------------------------------------------------------
	public PLMDerivedFormatJobServices(Context context) {
		super();
		
		// The vault of this instance is where createDOJob creates jobs and where resetDOJob looks
		// them up.
		enoDO = new ENODOCommon(context);
		_log.debug(" - fetching DO Rules (converter=3DEXPERIENCE) from page object ");
		ENOGetDORules enoGetDoRMgr = new ENOGetDORules();
		try {
			// Rules are loaded once per instance and never refreshed, and every rule lookup in
			// this class searches this list. listSites runs only when the rule load succeeds,
			// because both calls share the same try.
			this.doRules = enoGetDoRMgr.getderivedformatrules(context,"","","",false,false);
			this.lSiteList =listSites(context);
		} catch (MatrixException e) {
			// On failure the instance keeps working with an empty rule list, so every later lookup
			// by rule id misses.
			_log.error("cannot get list of DO rules from Page Object",e);
			e.printStackTrace();
			// Create an empty list
			this.doRules = new ArrayList<>();
		}
		
		_log.trace("Fetched Rules : {}", doRules);
	}


	//---------------------------------------------------------------------------
	public void setSkipSyncStatusCheck(boolean skipSyncStatusCheck) {
		this._SkipSyncStatusCheck = skipSyncStatusCheck;
	}
	
	
	//---------------------------------------------------------------------------
	private DerivedOutputRule getDORule(String p_ruleId) {
		_log.trace("getDORule RuleId :: {}",p_ruleId);
		// Linear search by exact, case-sensitive rule id. When ids repeat, the first match in load
		// order wins; a miss logs a warning and returns null.
		for (DerivedOutputRule curRuleObj: this.doRules) {
			if (p_ruleId.equals(curRuleObj.getRuleId())) {
				return curRuleObj;
			}
		}
		_log.warn("cannot find DO rule for {}",p_ruleId);
		return null;
	}

	
	//---------------------------------------------------------------------------
	public PLMDOJobKeyAttributes createPLMDOJobKeyAttributes(ENODOJobSelectedBO doWOSelectedBO, String ruleId, String ruleArgument) throws Exception {
		// Passing -1 makes SetRuleOnPLMDOJobKeyAttributes leave the job priority untouched.
		return createPLMDOJobKeyAttributes(doWOSelectedBO, ruleId, ruleArgument, -1);
	}


	//---------------------------------------------------------------------------
	public PLMDOJobKeyAttributes createPLMDOJobKeyAttributes(ENODOJobSelectedBO doWOSelectedBO, String ruleId, String ruleArgument, int priorityArgument) throws Exception {
		// Get the appropriate rule for this new job
		PLMDOJobKeyAttributes curDoJob = new PLMDOJobKeyAttributes(doWOSelectedBO);
		
		// Set the rule for this PLMDOJobKeyAttributes
		SetRuleOnPLMDOJobKeyAttributes(curDoJob, ruleId, ruleArgument,priorityArgument);
		
		// Returned only after the rule has been applied; an unknown ruleId throws from
		// SetRuleOnPLMDOJobKeyAttributes first, so no job without rule attributes is returned.
		return curDoJob;
	}


	//---------------------------------------------------------------------------
	public void SetRuleOnPLMDOJobKeyAttributes(PLMDOJobKeyAttributes curDoJob, String ruleId, String ruleArgument, int priorityArgument) throws Exception {
		DerivedOutputRule foundRule = getDORule(ruleId);
		// An unknown rule aborts with an exception instead of leaving the job half set. In that
		// case the priority step below is never reached.
		if (foundRule == null) {
			_log.error(" ruleID {} cannot be matched,  DO Job not updated!" , ruleId);
				throw new Exception(ruleId + ": No such DO Rule exists");
		} else {
			// Update the job attributes, including setting the rule
			curDoJob.setDORuleAttributes(foundRule, ruleArgument);
		}
		
		// Only non-negative priorities are applied. For example, -1 from the three-argument
		// factory keeps the current value, while 0 is written.
		if (priorityArgument >= 0) {
			curDoJob.setJobPriority(priorityArgument);
		}
		
	}


	//---------------------------------------------------------------------------
	public void SetFakeRuleOnPLMDOJobKeyAttributes(PLMDOJobKeyAttributes curDoJob, String source, String target, String category
			, String converter) throws Exception {
		
		// Used when no rule id exists. The job gets the placeholder id NoRule, and its source,
		// target and category come straight from the caller.
		curDoJob.setRuleId("NoRule");
		curDoJob.setSource(source);
		curDoJob.setTarget(target);
		curDoJob.setCategory(category);

		// The caller's converter is kept when it is non-empty, or whenever the target is exactly
		// XVL or xv2 (case-sensitive), even if the converter is null or empty then. Any other case
		// falls back to the default converter string.
		if ((converter != null && converter.isEmpty() == false) || target.equals("XVL") || target.equals("xv2"))  {
				curDoJob.setConverter(converter);
		} else {
				curDoJob.setConverter("3DEXPERIENCE");
		} 
		
		
		_log.debug("Rule ID is not present: Fetching streamids from computeStreamID method:");
		// Both stream ids are computed from category, source, target and the job's current
		// conversion inputs; the two nulls are passed as they are.
		Map<String, String> streamids = DerivedFormatMgtUtils.computeStreamID ( category,  source,  target,  null,  null, curDoJob.getMapConversionInputs() );
		String inputStreamId = streamids.get("inputStreamId");
		String outputStreamId = streamids.get("outputStreamId");
		_log.debug("Setting, InputStreamID : {} and OutputStreamID : {} from computeStreamID method:", inputStreamId, outputStreamId);
		curDoJob.setInputStreamId(inputStreamId);
		curDoJob.setOutputStreamId(outputStreamId);
	}
	


	//---------------------------------------------------------------------------
	public boolean SetStreamIds(PLMDOJobKeyAttributes curDoJob, String ruleId, String ruleArgument) {
		// Unlike SetRuleOnPLMDOJobKeyAttributes, this never throws for an unknown rule and never
		// changes the priority. A miss shows only through the false result and a warning.
		boolean findStatus = false;
		for (DerivedOutputRule curRuleObj: this.doRules) {
			if (ruleId.equals(curRuleObj.getRuleId())) {
				findStatus = true;
				curDoJob.setRuleId(ruleId);  // for easy update job afterward
				curDoJob.setDORuleAttributes(curRuleObj, ruleArgument);
				
				break;
			}
		}
		
		if (!findStatus) {
			_log.warn("rule not found {}",ruleId);
		}
		
		return findStatus;
	}

	
	//---------------------------------------------------------------------------
	private Map<String, String> createDOJob(Context context, PLMDOJobKeyAttributes curDoJob, ENODOConvAdminFwd enoConvAdmin_p) throws Exception {
		// Creates one job object from the key attributes and returns a report map with jobName,
		// id, ruleId, job_physicalid, title, target and status. Any failure is logged and
		// rethrown, which stops the caller's batch.
		_log.debug(" createDOJob StartTime={}", new Timestamp((new Date()).getTime()));
		String jobName = "";
		// Initialize the map passed to the 1st element of the result List 
		Map<String, String> mapDOJobInfo = new HashMap<>(8); 
		
		try{
			Map<String, String> mapConversionInputs = curDoJob.getMapConversionInputs();
			
			// Build json for rule definition
			JsonArrayBuilder jsonarray = Json.createArrayBuilder();
			// Each conversion input becomes its own one-key object, in the map's iteration order.
			// For example, inputs Extension=stp and Unit=mm give
			// [{"Extension":"stp"},{"Unit":"mm"}]. The jakarta.json builder rejects null values,
			// so each key and value must be non-null.
			for (Entry<String, String> e : mapConversionInputs.entrySet()){
				JsonObjectBuilder jsonobj = Json.createObjectBuilder();
				jsonobj.add(e.getKey(),e.getValue());
				jsonarray.add(jsonobj.build());
			}
			
			// Build json of config lists list
			//---------------------------------
			JsonArrayBuilder configJsonArr = Json.createArrayBuilder();
			// Configurations are listed only for jobs that have at least one. Each referenced
			// physical id gives one object with the reference, its representation, its config name
			// and its internal id.
			if (curDoJob.getNbConfig() > 0) {
				for (String curConfigId: curDoJob.getRefPhysicalIds()) {
					JsonObjectBuilder configJson = Json.createObjectBuilder(); 
					configJson.add("type", curDoJob.getRefType(curConfigId));
					configJson.add("id", curConfigId);
					configJson.add("configName", curDoJob.getConfigName(curConfigId));
					_log.debug("add config {} of Type {} and configName {}",curConfigId,curDoJob.getRefType(curConfigId),curDoJob.getConfigName(curConfigId));
					configJson.add("repId", curDoJob.getRepPhysicalId(curConfigId));
					configJson.add("repType", curDoJob.getRepType(curConfigId));
					configJson.add("itemInternalID", curDoJob.getConfigInternalID(curConfigId));
					// A prerequisite id is written only when it is above -1, so configurations
					// without a prerequisite leave the key out.
					if(curDoJob.getPrereqConfigInternalID(curConfigId) > -1)
						configJson.add("prereqItemInternalID", curDoJob.getPrereqConfigInternalID(curConfigId));
					configJsonArr.add(configJson.build());
				}
			}

			// get Attributes from JobKeyStruct Object and populate AttributeList
			String sTitle = curDoJob.getJobTitle();
			String sId = curDoJob.getModelIdentifier();
			String sSource = curDoJob.getSource();
			String sTarget = curDoJob.getTarget();
			String sUsage = curDoJob.getUsage();  
			String sModelType = curDoJob.getModelType();
			String sPostProcessAction = curDoJob.getPostProcessAction();
			String sCategory = curDoJob.getCategory();
			String siteId = curDoJob.getSiteId();
			String sRuleId = curDoJob.getRuleId();
			// fileSize is added by computeBulkBOAttributes from the authoring file size. That step
			// must run before this method for a real size to reach ENOJobDataSize.
			String sDataSize = curDoJob.getBOAttributeValue("fileSize");
			long dataSize;
			// Null, empty and non-numeric sizes all become -1. For example, "2048" gives 2048, and
			// "2 KB" gives -1 with a warning.
			try {
				if(sDataSize!=null && !sDataSize.isEmpty())
					dataSize = Long.parseLong(sDataSize);
				else
					dataSize = -1L;
			} catch (NumberFormatException e) {
				_log.warn("DataSize as Str : {} cannot be converted to long", sDataSize);
				dataSize = -1L;
			}
			Integer jobPriority = curDoJob.getJobPriority();
			Boolean forceUpdate = curDoJob.isForceUpdate();
			String streamId = curDoJob.getInputStreamId();
			String outputStreamId = curDoJob.getOutputStreamId();
			String conversionUser = curDoJob.getConvUser();
			String doTitle = curDoJob.getDOTitle();
			
			// Build json for the inputs attribute
			//--------------------------------
			JsonObjectBuilder jsonInputs = Json.createObjectBuilder(); 
			// The input layout version is fixed at 2.0. Both stream ids must be non-null for the
			// JSON builder, while the title is added only when the DO title is non-empty.
			jsonInputs.add("version", "2.0");
			jsonInputs.add("convinputs", jsonarray.build());
			jsonInputs.add("inputs",configJsonArr.build());
			jsonInputs.add("inputStreamId", streamId);
			jsonInputs.add("outputStreamId", outputStreamId);
			if (!UIUtil.isNullOrEmpty(doTitle)) {
				jsonInputs.add("title", doTitle);
			}
			
			String strInput = jsonInputs.build().toString();
			
			_log.debug("Inputs attr: {}",strInput);
			_log.debug("Title attr: {}",sTitle);
			_log.debug("Id attr: {}",sId);
			_log.debug("Source attr: {}",sSource);
			_log.debug("target attr: {}",sTarget);
			_log.debug("Usage attr: {}",sUsage);
			_log.debug("Model Type attr: {}",sModelType);
			_log.debug("Post Process Action: {}",sPostProcessAction);			
			_log.debug("category: {}",sCategory);
			_log.debug("ruleID: {}",sRuleId);
			_log.debug("siteID: {}",siteId);
			_log.debug("jobPriority: {}",jobPriority);
			_log.debug("inputStreamId: {}",streamId);
			_log.debug("outputStreamId: {}",outputStreamId);
			_log.debug("ENOJobCategory: {}",sCategory);
			_log.debug("ENOJobDataSize: {}",dataSize);
			_log.debug("ENOJobForceUpdate: {}",forceUpdate);			
			_log.debug("conversionUser: {}",conversionUser);
			_log.debug("doTitle: {}",doTitle);

			// Jobs start as submitted, unless they go to the conversion administration service in
			// the branch below.
			String initStatus = ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString();

			// FIXED AttributeList 
			AttributeList attrList1 = new AttributeList(32);
	
            // Overload DO Job creation, since ForwardToConversionService will be called:
			// the job is created directly as running
			if(curDoJob.getForConvAdmin()==1) {
				// Service jobs are created already running, with start time and start date set to
				// the same formatted current time. Their usage becomes ConversionAdminJob both
				// here and on the key attributes, and the outer createDerivedFormatJobs later
				// forwards exactly the jobs with that usage.
				_log.debug("overload DOJob creation, since I will ForwardToConversionService {}",sTitle);
				//Setting the Job start time/start date and setting the status as Running
				//As the convert admin service is invoked immediately in the process
				initStatus = ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING.toString();
				sUsage="ConversionAdminJob";
				curDoJob.setUsage(sUsage);
				// Job Attributes 
				 AttributeType jobStartTime=new AttributeType("ENOJobStartTime");
				 AttributeType jobStartDate=new AttributeType("Start Date");
				//Time as a formatted string
				 Date jobStartDt =new Date();
				 SimpleDateFormat jobStartDtFormat = DateFormatUtil.initDateFormat(context);
				 attrList1.add(new Attribute(jobStartTime,jobStartDtFormat.format(jobStartDt)));
				 attrList1.add(new Attribute(jobStartDate,jobStartDtFormat.format(jobStartDt)));
			}
			
			// The job stores the model identifier, title, batch JSON, the rule id as
			// before-execute action, post-process action, site, priority, category, size and
			// force-update flag. jobPriority and forceUpdate must be non-null, since toString is
			// called on them.
			attrList1.add(new Attribute(new AttributeType("Server Unique Identifier"), sId));
			attrList1.add(new Attribute(new AttributeType(MultiValueSelects.ATTRIBUTE_TITLE), sTitle));
			attrList1.add(new Attribute(new AttributeType(ATTR_ENOBATCHPARAM), strInput));
			attrList1.add(new Attribute(new AttributeType(ATTR_ALLOWREEXECUTE), ATTRVAL_ALLOWREEXECUTE_NO));
			attrList1.add(new Attribute(new AttributeType(ATTR_ACTIONONCOMPLETION), ATTRVAL_ACTIONONCOMPLETION_NONE));
	
			attrList1.add(new Attribute(new AttributeType("ENOJobStatus"), initStatus));
			attrList1.add(new Attribute(new AttributeType("ENOJobSource"), sSource));
			attrList1.add(new Attribute(new AttributeType("ENOJobTarget"), sTarget));
			attrList1.add(new Attribute(new AttributeType("ENOJobUsage"), sUsage));
			attrList1.add(new Attribute(new AttributeType("ENOJobFamily"), sModelType));
			attrList1.add(new Attribute(new AttributeType("ENOBeforeExecuteAction"), sRuleId));
			attrList1.add(new Attribute(new AttributeType("ENOAfterExecuteAction"), sPostProcessAction));
			attrList1.add(new Attribute(new AttributeType("ENOJobSiteID"), siteId));
			// Data size is stored in bytes, as the validator compares it with "fileSize"; an
			// unknown size is "-1".
			attrList1.add(new Attribute(new AttributeType("ENOJobPriority"), jobPriority.toString()));
			attrList1.add(new Attribute(new AttributeType("ENOJobCategory"),sCategory));
			attrList1.add(new Attribute(new AttributeType("ENOJobDataSize"), Long.toString(dataSize)));
			attrList1.add(new Attribute(new AttributeType("ENOJobForceUpdate"), forceUpdate.toString()));
 				
			_log.debug("DOJobDetails {Title={} Server Unique Identifier={}, Inputs={} repSize {} }"
					, sTitle, sId, strInput, dataSize);
			
			jobName = curDoJob.getJobName();
			mapDOJobInfo.put(JOB_NAME, jobName);
			

			BusinessObject bo = new BusinessObject();
			CreateParameters cmdParams = new CreateParameters();
			// The job name comes from the key attributes, the revision from JOB_REV and the vault
			// from this instance's ENODOCommon.
			cmdParams.setType("ENODerivedOutputJob").setName(jobName).setRevision(JOB_REV)
			    .setVault(enoDO.getVaultName()).setPolicy(JOB_POLICY)
			    .setAttributeList(attrList1);	    

			// The attribute list is applied in the same create call. The state is then set to the
			// same value as ENOJobStatus, Running or Submitted, so the attribute and the lifecycle
			// state agree.
			bo.create(context, cmdParams);
			// Set initial state
			bo.current(context, initStatus);
			
			// The physical id is stored back on the key attributes, so resetDOJob can log which
			// job it resets.
			String jobPhysicalId = bo.getPhysicalId(context);
			curDoJob.setJobPhysicalId(jobPhysicalId);
			
			
			
			// let's report the DO Job creation status
			mapDOJobInfo.put("id", curDoJob.getInputIdentifier());
            mapDOJobInfo.put("ruleId", curDoJob.getRuleId());
            mapDOJobInfo.put("job_physicalid", jobPhysicalId);
			mapDOJobInfo.put("title", sTitle);
            mapDOJobInfo.put("target", sTarget);
			// Created for a non-empty job name, SKIPPED otherwise.
			mapDOJobInfo.put("status", jobName.length() > 0 ? "Created" : "SKIPPED");
			
			
			_log.info("DO Job Created: {}  physical ID ={}" , jobName, jobPhysicalId);
		} catch (Exception err) {
			// The error is rethrown, so the report map filled here is not returned; the per-job
			// catch in the batch loop then sets processInfo status to FALSE.
			_log.error(" Exception createDOJob: ", err);
			mapDOJobInfo.put("status", "FAILURE");
			mapDOJobInfo.put("id", "");
			mapDOJobInfo.put("jobName", "");
			throw err;
		} // Catch
		
		_log.debug(" createDOJob EndTime= {}", new Timestamp((new Date()).getTime()));
		return mapDOJobInfo;
	}

	//---------------------------------------------------------------------------
	public Map<String, Object> createDerivedFormatJobs(Context context, List<PLMDOJobKeyAttributes> p_JobKeyAttributesList)
			throws Exception {
		// Synchronous entry point. A REST manager is built for this context and pointed at its
		// cached HTTP session for cookies, then the whole creation runs on the caller's thread and
		// returns the processInfo map.
		ENODORestServiceManager enoRestMgr = new ENODORestServiceManager(context);
		enoRestMgr.setSessionForCookies(enoRestMgr.getENOHttpSessionCache());
		// Call the actual job creation method
		return createDerivedFormatJobs(context, p_JobKeyAttributesList, enoRestMgr);
	}
	
	//---------------------------------------------------------------------------
	private Map<String, Object> createDerivedFormatJobs(Context context, List<PLMDOJobKeyAttributes> p_JobKeyAttributesList
			, ENODORestServiceManager enoRestMgr  // provided to allow Authentication through another web Service Conversion Administration
			)
			throws Exception {
		// Returning Map -- 
		// "status" ("TRUE", "FALSE" or "SKIPPED") Whether the processing of all jobs succeeded
		// "countOfJobs" number of jobs created or updated
		// "totalItems" nb of items 
		// "member" - for each input a map of the details of job creation 
		// "successJobNames" - the job names, comma separated
		
		
		int nbJobs = p_JobKeyAttributesList.size();
		_log.info(" createDerivedFormatJobs Start - nbJobs={}", nbJobs);
		// A missing session only logs a warning; processing goes on with whatever authentication
		// the manager has.
		if (enoRestMgr.getENOHttpSessionCache() == null) {
			// We really expect to work with an http session
			_log.warn("HttpSession saveSession Must not be null here");
		}
		_log.debug("IdOJobKeyAttr from createDFjob : {}",p_JobKeyAttributesList); 
	
		boolean startedTrx = false;
		
		// countOfJobs and totalItems start at 0 here because the batch method casts them to
		// Integer and adds to them across batches.
		Map<String,Object> processInfo = new HashMap<>(nbJobs + 2);
        processInfo.put("countOfJobs", 0);
        processInfo.put("totalItems", 0);
		
        // An empty request returns TRUE at once, with no service probe and no transaction.
        if(nbJobs==0) {
			processInfo.put("status", "TRUE");
			processInfo.put("successJobNames", "[]");
			processInfo.put("member", new ArrayList<Map<String,String>>());
			return processInfo;
		}

		StringBuilder successJobNames = new StringBuilder(nbJobs * 128);
		List<Map<String, String>> memberJob = new ArrayList<>(nbJobs);
		
		// prerequisite default parameters based on DO Rules
		setDefaultConversionParameters(p_JobKeyAttributesList);
		
		// Family inputs with a non authoring stream are split into one job per configuration representation
		// Is the Derived Format server available ?
		ENODOConvAdminFwd enoConvAdmin = null;
		try {
			// Defaults were applied to the inputs as passed, before any split. The service is
			// probed once; enoConvAdmin stays null when it is down, which turns off both the
			// capacity check and the forward step.
			boolean isConversionAvailable = ENODOConvAdminFwd.isConversionServiceAvailable(enoRestMgr);
			if (isConversionAvailable) {
				enoConvAdmin = new ENODOConvAdminFwd(context);			
			}
						
			List<PLMDOJobKeyAttributes> inputsToManageIndividually = new ArrayList<>(nbJobs);
			List<PLMDOJobKeyAttributes> inputsToRemove = new ArrayList<>(nbJobs);
			
			for(PLMDOJobKeyAttributes curDOJobKeyAttr: p_JobKeyAttributesList) {
				// A conversion user equal to DerivedFormatConverter, in any letter case, keeps the
				// job away from the service. Otherwise, only inputs whose getForConvAdmin() is
				// still -1 are asked, and only when the service is up.
				if ("DerivedFormatConverter".equalsIgnoreCase(curDOJobKeyAttr.getConvUser())) {
					curDOJobKeyAttr.setForConvAdmin(false);
					_log.info("ConversionUser=DFC==> Force DFC usage ");
				}
				// Check the capacity
				else if (isConversionAvailable && curDOJobKeyAttr.getForConvAdmin() == -1) {
					// check whether the conversion can be performed by the Conversion Administration service
					curDOJobKeyAttr.setForConvAdmin(enoConvAdmin.checkSupportbyConvAdmin(curDOJobKeyAttr));
				}

				// A family input is split only when the service will run it and its input stream
				// is set and is not authoring. Each configuration's representation map yields one
				// new input per entry, built from the original with the entry's value and key, and
				// the original is queued for removal.
				if (null != curDOJobKeyAttr.getInputStreamId() && !curDOJobKeyAttr.getInputStreamId().equalsIgnoreCase("authoring")
						&& curDOJobKeyAttr.getNbConfig() > 0 && isConversionAvailable 
						&& curDOJobKeyAttr.getForConvAdmin() == 1) {
					_log.debug("Input PID [{}] is of family with non authoring stream, splitting it ... "
							,curDOJobKeyAttr.getInputIdentifier());
					
					Set<String> configs = curDOJobKeyAttr.getRefPhysicalIds(); 	
					for (String curConfig : configs) {
						ENODOJobCompletionServices jobCompletionObj = new ENODOJobCompletionServices(context);
						Map<String, String> repMap = jobCompletionObj.getRepresentation(curConfig);
						_log.trace("RepMap - {}",repMap);
						if (null != repMap && !repMap.isEmpty()) {
							Iterator<Entry<String, String>> repMapItr = repMap.entrySet().iterator();
							while (repMapItr.hasNext()) {
								Entry<String, String> curEntry = repMapItr.next();
								PLMDOJobKeyAttributes derivedCurDOJobKeyAttr = new PLMDOJobKeyAttributes(curDOJobKeyAttr, curEntry.getValue(), curEntry.getKey());
	
								inputsToManageIndividually.add(derivedCurDOJobKeyAttr);
							}
						}
					}

					inputsToRemove.add(curDOJobKeyAttr);
						
				}
			}
			
			// What was in individual config add them in the loop and remove the original
			if (!inputsToManageIndividually.isEmpty() && !inputsToRemove.isEmpty()) {
				_log.trace("Adding the splitted config ... - {} ",inputsToManageIndividually);
				p_JobKeyAttributesList.addAll(inputsToManageIndividually);
				p_JobKeyAttributesList.removeAll(inputsToRemove);
				// need to update the number of jobs
				nbJobs = p_JobKeyAttributesList.size();
			}
			
			// All job creation done of a given frame handled inside a transaction
			// Update of the jobs will be done outside
			if (!context.isTransactionActive()) {
				context.start(true); // Start transaction
				startedTrx = true;
				_log.debug("DOJob Creation Transaction Start");
			}
			
			int startIndex = 0;
			
			// Process the jobs in batch
			while(startIndex <= nbJobs) {
				// Batches are consecutive sublists of at most JOB_BATCH_SIZE inputs; for example,
				// 2000 inputs give [0,900), [900,1800) and [1800,2000). Sublists are views, so the
				// batches change the same key attribute objects that the forward loop reads later.
				int endIndex = startIndex + JOB_BATCH_SIZE;
				if(endIndex > nbJobs) {
					endIndex = nbJobs;
				}
					_log.debug(" createDerivedFormatJobs - Executing batch creation of DOJobs [{} - {} of {}] "
							, startIndex, endIndex, nbJobs);
				createDerivedFormatJobs(context, p_JobKeyAttributesList.subList(startIndex, endIndex)
						, processInfo // - countOfJobs and nbItems.
						, enoRestMgr  // web GET as the client (authentication)
						, enoConvAdmin  // Web POST to the SERVER (restlet)
						, successJobNames   // []
						, memberJob         // to track details about each job "member" 
						);

				startIndex += JOB_BATCH_SIZE;
			}
			
			// TRUE when at least one job was created or updated in any batch, SKIPPED when none
			// was.
			processInfo.put("status", successJobNames.length() > 0 ? "TRUE" : "SKIPPED");
			processInfo.put("member", memberJob);
			processInfo.put("successJobNames", successJobNames.toString());
			
			// We may commit the transaction, since all jobs created now
			if (startedTrx) {
				context.commit();
				_log.debug("DOJob Creation Transaction Commit");
				startedTrx = false;
			}
			
			
			// Forwarding runs only when the service was available. It walks the whole list,
			// including split inputs, but picks only jobs whose usage createDOJob set to
			// ConversionAdminJob.
			if(enoConvAdmin != null) {
				// Send a notification POST to Conversion Administration web service
					for(PLMDOJobKeyAttributes curDoJob: p_JobKeyAttributesList) {
						if(curDoJob.getUsage().equals("ConversionAdminJob")) {
							String doCreationStatus = enoConvAdmin.ForwardToConversionService(enoRestMgr, curDoJob);
							
							_log.info("ForwardToConversionService {} returns : {}", curDoJob.getJobName(), doCreationStatus);
							
							// The forward failed: put the job back to submitted
							if (!doCreationStatus.contains("success")) {
								resetDOJob(context, curDoJob);
							}
						}
					}

			}
			
		} catch (Exception err) {
			// Invalidate the job creation transaction
			_log.error(" Exception createDerivedFormatJobsSync: ", err);

			// Only a transaction started here is aborted. After the commit startedTrx is false, so
			// a failure during forwarding leaves the created jobs in place.
			if (startedTrx) {
				context.abort();
				_log.debug("DOJob Creation Transaction Abort");
			}
			
			processInfo.put("status", "FALSE");

			// Rethrow to be notified by the REST API calling method
			throw err;
		} 

		_log.info(" createDerivedFormatJobs End returnValue - {}",processInfo);
		return processInfo;
	} // createDerivedFormatJobs

	
	// Creates one batch of jobs; the caller handles the transaction
	//---------------------------------------------------------------------------
	private void createDerivedFormatJobs(Context context, List<PLMDOJobKeyAttributes> p_JobKeyAttributesList
			, Map<String,Object> processInfo
			, ENODORestServiceManager enoRESTMgr   // get
			, ENODOConvAdminFwd       enoConvAdmin  // post
			, StringBuilder successJobNames
			, List<Map<String,String>> memberJob
			)
			throws Exception {

		// Updates in processInfo:
        // "status" set to "FALSE" on failure
        // "countOfJobs" number of jobs created or updated
        // "totalItems" nb of items 
		
		_log.debug(" createDerivedFormatJobs batch starts");		
		// Runs one batch. The validation steps mark each input's create status in place, then
		// every input gets one report entry. The two bulk compute steps handle only inputs still
		// toKeep at that point, so the checks that run earlier decide which inputs are enriched.
		int nbJobs = p_JobKeyAttributesList.size();
		
		// Jobs in batch can have collisions -- keep only one of them
		ENODOJobValidator enoValidator = new ENODOJobValidator(context);
		enoValidator.findInputDuplicateJobs( p_JobKeyAttributesList );
		
		// Check Sync-Status of all Derived Output when 'Enforce generate derived data only from Up-to date
		// object' option is used
		if(!_SkipSyncStatusCheck)
			enoValidator.AreDOsExistAndSync(p_JobKeyAttributesList);
		else
			_log.debug("Skipped Sync Status check based on CV Index");


		// The boolean results of these steps are only logged. computeBulkBOAttributes and
		// computeBulkFamilyAttributes return true even after an internal error.
		boolean result = computeBulkBOAttributes(context, p_JobKeyAttributesList);
		_log.debug("Selected BO attributes computation returns  {}",result); 

		// Test if a job with same parameters is pending
		enoValidator.alreadyAPendingJobs( p_JobKeyAttributesList, enoRESTMgr );

		// Advanced parameters computation, based on family model usage
		boolean resultFamily = computeBulkFamilyAttributes(context, p_JobKeyAttributesList);
		_log.debug("family attributes computation returns  {}",resultFamily); 
		
		boolean sortedPrereqs = sortPrerequsiteFamilyObjects( p_JobKeyAttributesList );
		_log.debug("sortPrerequsiteFamilyObjects returns  {}",sortedPrereqs); 

        boolean retrieveSiteId = enoValidator.retrieveSiteId( p_JobKeyAttributesList,enoRESTMgr);
        _log.debug("RetrieveSiteId returns  {}",retrieveSiteId); 
		

        // Running totals are read from processInfo and written back after the loop, so the counts
        // add up across batches.
        int countOfJobs = (Integer) processInfo.get("countOfJobs");
        int totalItems = (Integer) processInfo.get("totalItems");
		
		
		try {
			for(int j=0; j<nbJobs; j++) {
				PLMDOJobKeyAttributes curDoJob = p_JobKeyAttributesList.get(j);	// Get current job key structure
				try {
					Map<String, String> doJobStatus = null;
					// Only toKeep inputs create a job. Every other status produces a report entry
					// without touching the database.
					if( curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.toKeep ) {
						// Create the Job
						doJobStatus = createDOJob(context, curDoJob, enoConvAdmin);
					}
					else if(curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.realDuplicate  ||
							curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.duplicateButUser)
					{
						// Let's add datas for successful user report 
						doJobStatus = new HashMap<>(8);
						// realDuplicate and duplicateButUser report SKIPPED with the name of the
						// existing job.
						doJobStatus.put("id", curDoJob.getInputIdentifier());
						doJobStatus.put("status", "SKIPPED");
						doJobStatus.put("jobName", curDoJob.getExistingJobsName());
					}
					else if(    curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.useless
							 || curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.inputDuplicate) // can be duplicate
					{
                        // Let's add datas for successful user report  						
						doJobStatus = new HashMap<>(8);
						// useless and inputDuplicate inputs report SKIPPED with no job name.
						doJobStatus.put("id", curDoJob.getInputIdentifier());
						doJobStatus.put("status", "SKIPPED");
						doJobStatus.put("jobName", "");
					} else if(curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.duplicateButLowPriority) {
                        // Let's add datas for successful user report  						
						doJobStatus = new HashMap<>(4);
						doJobStatus.put("id", curDoJob.getInputIdentifier());
						doJobStatus.put("status", "SKIPPED");
						
						String existingJobName = curDoJob.getExistingJobsName();
						doJobStatus.put("jobName", existingJobName);
					} else if ( curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.duplicateButSameSize ||
							    curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.NotSupported) { 
						doJobStatus = new HashMap<>(8);
						doJobStatus.put("id", curDoJob.getInputIdentifier());
						doJobStatus.put("status", "SKIPPED");
						// Within this branch, only duplicateButSameSize gets the existing job
						// name; NotSupported gets an empty one.
						if (curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.realDuplicate 
								|| curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.duplicateButUser
								|| curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.duplicateButLowPriority
								|| curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.duplicateButSameSize) {
							doJobStatus.put("jobName", curDoJob.getExistingJobsName());
						} else {
							doJobStatus.put("jobName", "");
						}
					} else if (curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.duplicateButPriority
							 || curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.duplicateButSizeChanged) {
						doJobStatus = new HashMap<>(4);
						doJobStatus.put("id", curDoJob.getInputIdentifier());
						// duplicateButPriority and duplicateButSizeChanged report UPDATED against
						// the existing job; this loop does not change that job.
						doJobStatus.put("status", "UPDATED");
						doJobStatus.put("jobName", curDoJob.getExistingJobsName());
					} else if (curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.failure) {
						doJobStatus = new HashMap<>(4);
						// A failure entry has an empty id and an empty job name.
						doJobStatus.put("id", "");
						doJobStatus.put("status", "FAILURE");
						doJobStatus.put("jobName", "");
					}
								
					// Missing report keys are filled from the key attributes, so every entry has
					// priority, ruleId, job_physicalid, title, target and outputStreamId. A status
					// that matches no branch leaves doJobStatus null at this point.
					if(!doJobStatus.containsKey("priority"))
					{
						doJobStatus.put("priority", curDoJob.getJobPriority().toString());
					}
					
					if(!doJobStatus.containsKey("ruleId"))
					{
						doJobStatus.put("ruleId", curDoJob.getRuleId());
					}
					if(!doJobStatus.containsKey("job_physicalid"))
					{
						doJobStatus.put("job_physicalid", "");
					}
					if(!doJobStatus.containsKey("title"))
					{
						doJobStatus.put("title", "");
					}
					if(!doJobStatus.containsKey("target"))
					{
						doJobStatus.put("target", curDoJob.getTarget());
					}
					if(!doJobStatus.containsKey("outputStreamId"))
					{
						doJobStatus.put("outputStreamId", curDoJob.getOutputStreamId());
					}
					
					// loop result
					memberJob.add(doJobStatus);
					
					
					String jobName = doJobStatus.get(JOB_NAME);
					int countBefore = countOfJobs;
					 // inputDuplicate counts toward neither total. toKeep and the two UPDATED
					 // statuses raise countOfJobs, and every status except inputDuplicate raises
					 // totalItems. For example, toKeep, realDuplicate and inputDuplicate give
					 // countOfJobs +1 and totalItems +2.
					 if(curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.inputDuplicate) {
                          //-- inputsDuplicates are not added to countOfJobs, where only nbItems is updated
						  countOfJobs += 0;
                      } 
                      else if( curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.toKeep
                          ||   curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.duplicateButPriority
                          ||   curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.duplicateButSizeChanged)
                      {
                    	countOfJobs++;
                      }
                      totalItems += (curDoJob.getJobCreateStatus()== PLMDOJobKeyAttributes.JobCreateStatus.inputDuplicate)?0: 1;
	
                      // Only the names of created or updated jobs are listed, comma separated.
                      if(countOfJobs>countBefore)
	                      {
	                    	if(successJobNames.length()>0)
	                    		successJobNames .append(',');
	                    	successJobNames .append(jobName);
	                      }
				
				}
				catch (Exception err) {
					// Sets the run to FALSE and rethrows, so the rest of this batch and all later
					// batches are skipped, and the outer method aborts the transaction it started.
					processInfo.put("status", "FALSE");
					_log.error(" Exception createDerivedFormatJobs: ", err);
					throw err;
				}
				
			}	

			processInfo.put("countOfJobs", countOfJobs);
            processInfo.put("totalItems", totalItems);
        } catch (Exception err) {
            
            _log.error(" Exception createDerivedFormatJobs batch: ", err);
            throw err; 
            
        } 
	
		_log.debug(" createDerivedFormatJobs batch End");
	} // createDerivedFormatJobs


    /**
	 * Method to reset the DO Job to submitted
	 * @param context
	 * @param curJob
	 */
	private void resetDOJob(Context context, PLMDOJobKeyAttributes curJob) {
		// Finds the job by type, name, JOB_REV and vault. It then sets the status to submitted,
		// clears the start time, sets completion status to none and moves the state to submitted.
		// Errors are only logged, so the forward loop goes on with the next job.
		_log.info("ConversionAdmin Service response failed, resetting the DO Job [{}]", curJob.getJobPhysicalId());
		// Only a transaction started here is committed or aborted here, never the caller's
		boolean trxStarted = false;
		try {
			if(!context.isTransactionActive()) {
				_log.debug("Transaction has been started");
				trxStarted = true;
				context.start(trxStarted);
			}
			
			BusinessObject jobToUpdate = new BusinessObject("ENODerivedOutputJob", curJob.getJobName(), JOB_REV, enoDO.getVaultName());
			AttributeList attrList = new AttributeList();
			AttributeType attrJobStatus=new AttributeType("ENOJobStatus");
			AttributeType attrJobStartTime = new AttributeType("ENOJobStartTime");
			AttributeType attrCompletionStatus = new AttributeType("Completion Status");

			attrList.add(new Attribute(attrJobStatus,ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString()));
			attrList.add(new Attribute(attrJobStartTime,""));
			attrList.add(new Attribute(attrCompletionStatus,ENODOWebServiceConstants.ENOJobStatus.VAL_NONE.toString()));
			jobToUpdate.setAttributeValues(context, attrList);
	        // Set the new status
			jobToUpdate.current(context, ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString());
			if (trxStarted)
				context.commit();
			_log.debug("Reset DO Job [{}] success", curJob.getJobPhysicalId());
		} catch (Exception re) {
			_log.error("Error resetting the DO Job with PID {} : {}", curJob.getJobPhysicalId(), re);
			try {
				if (trxStarted)
					context.abort();
			} catch (MatrixException e) {
				_log.error("Error aborting the transaction", e);
			}
		}
	
	}

	//---------------------------------------------------------------------------
	public void createDerivedFormatJobsAsync(Context context, List<PLMDOJobKeyAttributes> p_JobKeyAttributesList)throws Exception {
		_log.debug(" createDerivedFormatJobsAsync - entering");
		
		// The REST manager and its captured conversion administration session are prepared on the
		// caller's thread, before the task starts.
		ENODORestServiceManager enoRestMgr = new ENODORestServiceManager(context);
		enoRestMgr.setSessionForCookies(enoRestMgr.getENOHttpSessionCache());
		// Let's capture ConversionAdmin "SID"
		enoRestMgr.captureSessionForConversionAdmin();
											   
		ExecutorService executor=null;

		try{ 
			_log.debug("===========> DOJobCreationAction Starting Thread");
			// The task runs on the frame context rather than the caller's context, on a new
			// single-thread executor for each call.
			Context frameContext = context.getFrameContext();
			executor = Executors.newSingleThreadExecutor();
			
			executor.submit(new Runnable() {
				@Override
				public void run() {
					//Creating jobs
					try {
						// Failures inside the task are only logged; by then the caller has
						// returned and gets neither a result nor an exception.
						createDerivedFormatJobs(frameContext, p_JobKeyAttributesList, enoRestMgr);
					} catch (Exception e1) {
						_log.error("ERROR => Exception in createDerivedFormatJobsAsync");
						_log.error(" createDerivedFormatJobsAsync", e1);
					}												
				}

			});
			// shutdown lets the submitted task run to completion but accepts no new tasks, and
			// this method does not wait for it.
			executor.shutdown();
			_log.debug("<=========== DOJobCreationAction End" );
		}
		catch(Exception e) {
			_log.error(" ERROR => Exception in createDerivedFormatJobsAsync" , e );
			if (executor!=null) {
				executor.shutdown();
			}
		} 
		
		_log.debug(" createDerivedFormatJobsAsync - exiting" );
		
	} // createDerivedFormatJobsAsync
	
	
	//---------------------------------------------------------------------------
	public Map<String,List<DOJobInfo>> getDOJobStatus(Context context, List<String> oidList)throws Exception {
			// The one-argument overload always navigates from each input to its model and
			// representation ids.
			_log.debug(" getDOJobStatus - force navigateToFamilyCheck = true");
			return getDOJobStatus(context, oidList, true);
	}
	
	//---------------------------------------------------------------------------
	public Map<String,List<DOJobInfo>> getDOJobStatus(Context context, List<String> oidList, Boolean navigateToFamilyCheck )throws Exception {
		// Returns, per input id, the list of jobs found for it. Errors raised after the job info
		// services object exists are logged, and the map built so far is returned.
		int nInputSize = oidList.size();
		_log.info(" getDOJobStatus - entering with {} PhysicalIds",nInputSize);
		Map<String, List<DOJobInfo>> jobInfoMap = new HashMap<String, List<DOJobInfo>>(nInputSize);
		
		Map<String, List<String>> idPairs = new HashMap<String, List<String>>(nInputSize); 
		
		List<String> lSearchedIDs = new ArrayList<String>(nInputSize);       
		List<DOJobInfo> resultDOJobInfoList;
		          
		ENODOJobInfoServices jobInfoServicesObj = new ENODOJobInfoServices(context);
		
		
		try {
			ENODOJobCompletionServices jobCompletionObj = new ENODOJobCompletionServices(context);
			// The user agent pushed here is popped in finally, whatever happens in between.
			jobInfoServicesObj.PushUserAgent();
			
			// With navigation, each input maps to up to two searched ids: the first key of its
			// model-identifier map when it is part of a family, and the first key of its
			// representation map. An input with neither keeps an empty id list and so gets no
			// entry in the result.
			if( Boolean.TRUE.equals(navigateToFamilyCheck) ) {
				// loop on IDs and get the repIDs
				for( String curId_fromInputList : oidList) {
					List<String> lofRepIds = new ArrayList<String>();
					idPairs.put( curId_fromInputList, lofRepIds );
					boolean bModel = jobCompletionObj.IsPartOfFamily(curId_fromInputList);
					if (bModel) {
						Map<String,String> mapModelIdentifier = jobCompletionObj.GetModelIdentifier(curId_fromInputList);
						Iterator<String> iterator = mapModelIdentifier.keySet().iterator();
						if (iterator.hasNext()) {
							  String sModelIdentifier = iterator.next();//get first key
							  _log.debug("Model identifier is: {} {} ",sModelIdentifier, mapModelIdentifier.get(sModelIdentifier));
							  lSearchedIDs.add(sModelIdentifier);
							  lofRepIds.add( sModelIdentifier );
						}
					}

					// Don't forget the Non-Family models			
					_log.debug("Non-Family Input - Getting Representation for {} ",curId_fromInputList);
					Map<String,String> repTypeMap = jobCompletionObj.getRepresentation(curId_fromInputList);
					if (null != repTypeMap && !repTypeMap.isEmpty()) {
						Iterator<String> iterator = repTypeMap.keySet().iterator();
						if (iterator.hasNext()) {
							  String repPID = iterator.next(); //get first key
							  lSearchedIDs.add(repPID);
							  lofRepIds.add( repPID );
						}
					} 
					_log.debug("Non-Family Input - Got Representation as {} ", curId_fromInputList);
				}
			}
			else {
				// Without navigation, each input searches only itself, and repeated input ids
				// collapse into one entry.
				lSearchedIDs.addAll( oidList );
				// Provide the 'fake' map of all modelIDs and there only Id
				Iterator<String> iterator = lSearchedIDs.iterator();
				while( iterator.hasNext() ) {
					String repPID = iterator.next(); 
					List<String> lofRepIds = new ArrayList<String>();
					lofRepIds.add( repPID ); 
					idPairs.put( repPID, lofRepIds );
				}
			}
			
			// A single lookup covers all searched ids together; the results are then regrouped per
			// input.
			Map<String, List<DOJobInfo>> jobInfoListFromPids = jobInfoServicesObj.getJobsInfoFromPhysicalId(lSearchedIDs);
			
			//Now check the Map if entry is present
			// if present then add to map container to be returned
			//
			_log.trace("JobInfoList - {}", jobInfoListFromPids);
			Iterator<Entry<String, List<String>>> iterIdPairs = idPairs.entrySet().iterator();
			while( iterIdPairs.hasNext() ) {
				Map.Entry<String,List<String>> mapEntry = iterIdPairs.next();

				
				String curId_fromInputList  = mapEntry.getKey();
				List<String> curId_fromRepositoryList = mapEntry.getValue();
				Iterator<String> iterIdsFromRepList = curId_fromRepositoryList.iterator();
				
				while( iterIdsFromRepList.hasNext() ) {
					String myId   = iterIdsFromRepList.next();
					// An input whose searched ids all lack jobs still gets an empty list. For
					// example, a model id with two jobs and a representation id with none give a
					// two-element list.
					resultDOJobInfoList = jobInfoListFromPids.get( myId );
					_log.trace("PID - {} - jobInfoLst - {}",myId, jobInfoListFromPids);
					if (resultDOJobInfoList != null && !resultDOJobInfoList.isEmpty()) {
						// Job lists of several searched ids for one input are merged into a list of
						// the input's own.
						if (jobInfoMap.get(curId_fromInputList) != null) {
							// append the list
							(jobInfoMap.get(curId_fromInputList)).addAll(resultDOJobInfoList);
						}
						else {
							// create first element of the list
							jobInfoMap.put(curId_fromInputList, new ArrayList<DOJobInfo>(resultDOJobInfoList));
						}
						
					}
					else {
						// "FAILURE" as a non matching request with an empty info array of its own
						if (jobInfoMap.get(curId_fromInputList) == null) {
							jobInfoMap.put(curId_fromInputList, new ArrayList<DOJobInfo>());
						}
					}
				}
			}
			
		} 
        catch (Exception ex) {
                _log.error(" ERROR => Exception in getDOJobStatus" , ex );
        }
        finally {
                jobInfoServicesObj.PopUserAgent();
        }
	
		return jobInfoMap;
	}  // getDOJobStatus
	
	
	//---------------------------------------------------------------------------
	private List<String> listSites(Context context) throws MatrixException {
		// Runs the MQL list command for sites and treats each output line as one site name; for
		// example, two lines give two sites and make IsMultiSite true. A command error or
		// exception is logged, and the list as filled so far is returned.
		List<String> lSiteName = new ArrayList<String>(4);
		try {
			MQLCommand mqlCmd = new MQLCommand();
			boolean bCmdStatus = mqlCmd.executeCommand(context, "list $1", new String[] {"site"});
			if (bCmdStatus)
			{
				String res = mqlCmd.getResult();
				String[] arrStr = res.split("\n");
				for(int i=0; i < arrStr.length; i++) {
					lSiteName.add(arrStr[i]);
		        }
			}
			else {
				throw new Exception(mqlCmd.getError()); 
			}
		} 
		catch (Exception ex) {
				_log.error(" ERROR => Exception in listSites" , ex );
		}

		return lSiteName;
	} // listSites	
	

	
	//---------------------------------------------------------------------------
	// Optimized BO attribute fetch; called during the batch job creation
	public boolean computeBulkBOAttributes(Context context, List<PLMDOJobKeyAttributes> joblist) {
	
		// Selects on the reference of a 3DPart representation
		StringList refSelects = new StringList(4);
		// Selects for the parent reference of a 3DPart representation, which is fetched one
		// reference at a time further down.
		refSelects.add(DomainConstants.SELECT_ATTRIBUTE_VNAME);
		refSelects.add("type");  
		refSelects.add("interface[XCADGenericRefExtension]");

		
		// Selects for each distinct model identifier: type tests, CAD origin, stream descriptors,
		// authoring file size, and the name, number and description of the object and of its
		// parent over VPMRepInstance.
		StringList objectSelects = new StringList(16);
		objectSelects.add("physicalid");
		objectSelects.add("attr-name"); 
		objectSelects.add("type");
		objectSelects.add("type.kindof[PLMCoreRepReference]");
		objectSelects.add("type.kindof[Document]");
		objectSelects.add("type.kindof[Drawing]");
		objectSelects.add("attribute[XCADRepExtension.V_CADFileOrigin]");
		objectSelects.add(DomainConstants.SELECT_ATTRIBUTE_VNAME);
		objectSelects.add("attribute[PLMEntity.V_usage]");
		objectSelects.add("attribute[Title]");

		objectSelects.add("to[VPMRepInstance].from.physicalid");
		objectSelects.add("attribute[StreamDescriptors]");
		objectSelects.add("relationship[VPMRepInstance].from.interface");
		objectSelects.add(attrDOObjectFileFormatSize);
		objectSelects.add("relationship[VPMRepInstance].from.attribute[EnterpriseExtension.V_PartNumber]");
		objectSelects.add("relationship[VPMRepInstance].from.attribute[PLMEntity.V_Name]");
		objectSelects.add("relationship[VPMRepInstance].from.name");
		objectSelects.add("relationship[VPMRepInstance].from.revision");
		objectSelects.add("relationship[VPMRepInstance].from.attribute[PLMEntity.V_description]");
		objectSelects.add("attribute[PLMEntity.V_Name]");
		objectSelects.add("attribute[PLMEntity.V_usage]");
		objectSelects.add("attribute[PLMEntity.V_description]");
		objectSelects.add("current");
		objectSelects.add("description");
		// Format name and file name are needed only on multi-site installations, for file transfer
		// data.
		if (IsMultiSite()) {
			// we may have some inter-site stuff to do
			objectSelects.add(attrDOObjectFileFormat);
			objectSelects.add( attrDOObjectFileFormatInfo);
		}

		int nbInputs = joblist.size();
		try {
			// A local ENODOCommon, built with the extra flag, shadows the field and is used only
			// to build DO names.
			ENODOCommon enoDO = new ENODOCommon( context, true );
			Map<String, List<PLMDOJobKeyAttributes>> mapDoJobKeyAttrOfInput = new HashMap<String, List<PLMDOJobKeyAttributes>>(nbInputs);
			StringList oidList = new StringList(nbInputs);
			
			// Sort the inputs having same GPIDs but different targets 
			// from different inputs
			Iterator<PLMDOJobKeyAttributes> iter = joblist.iterator();
			// toKeep inputs are grouped by model identifier, and each identifier enters oidList
			// once, in first-seen order. One bulk select then serves all jobs on the same object,
			// for example two targets on one representation.
			while (iter.hasNext()) {
				PLMDOJobKeyAttributes curDOJobKeyAttr = iter.next();
				// Select only the keepers
				if( curDOJobKeyAttr.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.toKeep ) {
					String gpInputIdentifier = curDOJobKeyAttr.getModelIdentifier();

					List<PLMDOJobKeyAttributes> listOfDOAttrJobKeys = mapDoJobKeyAttrOfInput.get( gpInputIdentifier );
					if (listOfDOAttrJobKeys == null ) {
						listOfDOAttrJobKeys = new ArrayList<PLMDOJobKeyAttributes>();
						mapDoJobKeyAttrOfInput.put( gpInputIdentifier, listOfDOAttrJobKeys );

						listOfDOAttrJobKeys.add( curDOJobKeyAttr );
						oidList.add( gpInputIdentifier );
					} 
					else {
						listOfDOAttrJobKeys.add( curDOJobKeyAttr );
					}
					
				}
			}
	
			int nbGpIds = oidList.size();
			_log.debug("list of representations to treat : oidList: {}", oidList);
			
			boolean getTo = false;
			
			if(oidList!= null && !oidList.isEmpty() && nbGpIds>0) {
				_log.debug("computeBOAttributes Start for Model Identifier (Source BO) {}",oidList);
				// Result element j is read as the object for oidList entry j, and its jobs are
				// found again by the selected physicalid, so the model identifiers are expected to
				// be physical ids.
				BusinessObjectWithSelectList bosList = BusinessObject.getSelectBusinessObjectData(context, oidList, objectSelects, getTo);
				
				// loop on GP id list (model)
				_log.debug("oidList size(): {}", nbGpIds );
				for(int j=0; j < nbGpIds; j++) {
					BusinessObjectWithSelect bosWithSel = bosList.getElement(j);

					// Check that I have result
					String sPhysicalID = bosWithSel.getSelectData("physicalid");
					_log.debug("computeBulkBOAttributes #{} sPhysicalID: {} ", j, sPhysicalID);
					
					StringList interfaceList = bosWithSel.getSelectDataList("relationship[VPMRepInstance].from.interface");

					// RepType comes from the type name call while type comes from the select; both
					// are later stored as BO attributes when non-null.
					String sNameSpaceType = bosWithSel.getTypeName(context);
					String sAttr_Type = bosWithSel.getSelectData("type");
					_log.debug("RepType(getTypeName)={}, Attr_Type={}", sNameSpaceType, sAttr_Type );
					
					String sRefName = bosWithSel.getName(context);
					String sRefRevision = bosWithSel.getRevision();
					String sRefTitle = bosWithSel.getSelectData(DomainConstants.SELECT_ATTRIBUTE_VNAME);
					String isRep = bosWithSel.getSelectData("type.kindof[PLMCoreRepReference]");
					String isDocument = bosWithSel.getSelectData("type.kindof[Document]");
					String isDrawing = bosWithSel.getSelectData("type.kindof[Drawing]");
					String cadOrigin = bosWithSel.getSelectData("attribute[XCADRepExtension.V_CADFileOrigin]");
					
					// An empty file origin falls back to the default origin string, which the rule
					// check below compares with the rule category.
					if(cadOrigin==null || cadOrigin.isEmpty()) {
						cadOrigin = "3DEXPERIENCE";
					}
					String strStreamDescriptors= bosWithSel.getSelectData("attribute[StreamDescriptors]");
					StreamDescriptorList streamDescriptorList = new StreamDescriptorList(strStreamDescriptors);
										
					StringList authoringList = bosWithSel.getSelectDataList(attrDOObjectFileFormatSize);
					// Only the first value of the first format's file size is used. No value gives
					// -1, which createDOJob stores as an unknown size.
					String authoringSize = Objects.nonNull(authoringList) && !authoringList.isEmpty() ? authoringList.get(0) : "-1";
					_log.debug("authoring stream size = {}", authoringSize);

					// Each job of this GP id
					Iterator<PLMDOJobKeyAttributes> iter2 = mapDoJobKeyAttrOfInput.get( sPhysicalID ).iterator();
					while (iter2.hasNext()) {
						PLMDOJobKeyAttributes curDOJobKeyAttr = iter2.next();
						_log.debug("inside curJob: {}", curDOJobKeyAttr.getModelIdentifier());

						// The select map is rebuilt for each job of the object and extended with
						// name, revision, current state, description and parent values, as input
						// to getDOnewName.
						Map<String, String> baseBOData = bosWithSel.getSelectData();
						baseBOData.put("name", sRefName);
						baseBOData.put("revision", sRefRevision);
						baseBOData.put("current",bosWithSel.getSelectData("current"));
						baseBOData.put("description",bosWithSel.getSelectData("description"));
						
						baseBOData.put("type.kindof[Document]", isDocument);
						baseBOData.put("type.kindof[Drawing]", isDrawing);

						baseBOData.put("relationship[VPMRepInstance].from.attribute[EnterpriseExtension.V_PartNumber]",
								bosWithSel.getSelectData("relationship[VPMRepInstance].from.attribute[EnterpriseExtension.V_PartNumber]"));
						baseBOData.put("relationship[VPMRepInstance].from.attribute[PLMEntity.V_Name]",
								bosWithSel.getSelectData("relationship[VPMRepInstance].from.attribute[PLMEntity.V_Name]"));
						baseBOData.put("relationship[VPMRepInstance].from.name",
								bosWithSel.getSelectData("relationship[VPMRepInstance].from.name"));
						baseBOData.put("relationship[VPMRepInstance].from.revision",
								bosWithSel.getSelectData("relationship[VPMRepInstance].from.revision"));
						baseBOData.put("relationship[VPMRepInstance].from.attribute[PLMEntity.V_description]",
								bosWithSel.getSelectData("relationship[VPMRepInstance].from.attribute[PLMEntity.V_description]"));

						baseBOData.put("attribute[PLMEntity.V_usage]", bosWithSel.getSelectData("attribute[PLMEntity.V_usage]"));
						baseBOData.put("attribute[Title]", bosWithSel.getSelectData("attribute[Title]"));
						baseBOData.put("attribute[PLMEntity.V_Name]", bosWithSel.getSelectData("attribute[PLMEntity.V_Name]"));
						baseBOData.put("attribute[PLMEntity.V_description]",
								bosWithSel.getSelectData("attribute[PLMEntity.V_description]"));

						// The suffix is a dot plus the target; for example, target STEP gives
						// .STEP. A DO title is computed only for service jobs whose target is not
						// ACIS, in any letter case.
						String doNameSuffix = "." + curDOJobKeyAttr.getTarget();

						if (curDOJobKeyAttr.getForConvAdmin() == 1 && !curDOJobKeyAttr.getTarget().equalsIgnoreCase("ACIS")) {

							curDOJobKeyAttr.setDOTitle(enoDO.getDOnewName(baseBOData, doNameSuffix));
						}
						curDOJobKeyAttr.addBOAttribute("fileSize", authoringSize);
						
						
						// Multi-site only. When the first format exists and is not FALSE, its
						// name, the file name and this object's physical id are stored for
						// transfer; otherwise there is only a log line.
						if(IsMultiSite()) { 
							// filter on multi-sites only for now
							// file format multi-sites transfer
							String isFormatExist = bosWithSel.getSelectData(attrDOObjectFileFormat);
							_log.debug("isFormatExist: {}",isFormatExist);
							if(isFormatExist!= null && !isFormatExist.isEmpty() && !isFormatExist.equals("FALSE")) {
								String sFileInfo = bosWithSel.getSelectData(attrDOObjectFileFormatInfo); 
								if(sFileInfo != null) {  // get the file name and Format
									_log.debug("sFileInfo {} ", sFileInfo);
									curDOJobKeyAttr.addBOAttribute("format", isFormatExist );
									curDOJobKeyAttr.addBOAttribute("fileInfo", sFileInfo );
									curDOJobKeyAttr.addBOAttribute("objectPhysicalID", sPhysicalID);
								}
							}
							else {
								if(sNameSpaceType.equalsIgnoreCase("XCADModelRepReference")) {
									// TODO
									_log.debug("TODO: get info for Rep NOT VPMRepresentation (XCADModelRepReference)");
								}
								else {
									// No format on this Rep
									_log.warn("No 'format[1]' on this Rep.");
								}
							}
						} // check multi-sites exchange
						
							
						// Other case 						
						if(sNameSpaceType != null) curDOJobKeyAttr.addBOAttribute("RepType", sNameSpaceType);
						if(sAttr_Type != null) curDOJobKeyAttr.addBOAttribute("type", sAttr_Type);
						if(sRefName != null) curDOJobKeyAttr.addBOAttribute("RepName", sRefName);
						if(sRefRevision != null) curDOJobKeyAttr.addBOAttribute("RepRevision", sRefRevision);
						if(sRefTitle != null) curDOJobKeyAttr.addBOAttribute("RepTitle", sRefTitle);		
						_log.debug("Type={}, Name={}, Revision={} Title={}", sNameSpaceType, sRefName, sRefRevision, sRefTitle);
						
						// The source type is set only when it is empty, with Drawing checked
						// before Document and Part as the fallback. For example, an object that is
						// both a drawing and a document gets Drawing.
						if(curDOJobKeyAttr.getSourceType().isEmpty()==true){ // rep source type
							if(isDrawing.equalsIgnoreCase("TRUE")){
								curDOJobKeyAttr.setSourceType("Drawing");
							}	
							else if(isDocument.equalsIgnoreCase("TRUE")){
								curDOJobKeyAttr.setSourceType("Document");
							}
							else{
								curDOJobKeyAttr.setSourceType("Part");
							}
						}

						
						// other case non rep object, get the best file extension format
						_log.debug("inputIsRep: {} inputIsDocument:{} ",isRep,isDocument);
						// For documents, the object's source format must be one of the job's
						// comma-separated sources, ignoring case. For example, sources CATPart,stp
						// and format STP set the source to STP, while no match marks the job
						// NotSupported.
						if(isDocument.equalsIgnoreCase("TRUE")) {
							ENODOJobCompletionServices jobCompletionObj = new ENODOJobCompletionServices(context);
							String sSrc = jobCompletionObj.getSourceFormat(sPhysicalID);

							_log.debug("source in curJob : {} ", curDOJobKeyAttr.getSource());
							
							List<String> lSrcs = Arrays.asList(curDOJobKeyAttr.getSource().toLowerCase().split(","));

							if( sSrc != null && !sSrc.isEmpty() && lSrcs.contains(sSrc.toLowerCase()))
								curDOJobKeyAttr.setSource(sSrc);
							else
								curDOJobKeyAttr.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.NotSupported);

							String sTitle = bosWithSel.getSelectData("attribute[Title]");
							if(sTitle != null) curDOJobKeyAttr.addBOAttribute("RepTitle", sTitle);
						}

						// Representation case
						else if(isRep.equalsIgnoreCase("TRUE")) {
							// For representations, the CAD origin is stored, and the source
							// becomes the master stream's persistency type, or its type when that
							// is empty.
							curDOJobKeyAttr.addBOAttribute(PLMDerivedFormatJobServices.CAD_ORIGIN, cadOrigin);
							_log.debug("Value of CADOrigin from PLMDerivedFormatJobSerives - {} ",cadOrigin);
							
							if(Objects.nonNull(streamDescriptorList)) {
								StreamDescriptor masterSD = streamDescriptorList.getMasterSD();
								_log.debug("ComputeBulkBOAttribute : PID {} - StreamDescriptor = {}",sPhysicalID,masterSD);
								if(Objects.nonNull(masterSD)) {
									String sMasTyp = masterSD.getTypeLate();
									String sMasExt = masterSD.getPersistencyType();		
									_log.debug("Type of master stream is: {}", sMasTyp);		
									_log.debug("Extension of master stream is {} ", sMasExt);	
									
									String curSourcefmt = UIUtil.isNullOrEmpty(sMasExt) ? sMasTyp : sMasExt ;
									curDOJobKeyAttr.setSource(curSourcefmt);
								}
									
							}

								
							// if rule is mentioned 
							// check the CAD Origin
							String sRuleId = curDOJobKeyAttr.getRuleId();
							// With a rule id, the job must fit its rule. Each of these marks it
							// NotSupported and skips to the next job: an unknown rule, a source
							// outside the rule's sources, a CAD origin unequal to the rule
							// category, or a required part extension missing from the parent's
							// interfaces.
							if(sRuleId != null && !sRuleId.isEmpty()) {
								DerivedOutputRule rule = null;
								// rule specified, lets get the right extension
								for(DerivedOutputRule curRule : this.doRules)
									if(sRuleId.equals(curRule.getRuleId())) {
										rule = curRule;
										break;
									}
								
								if(rule==null) {
									_log.error("Corresponding DORule not available {}", sRuleId);
									curDOJobKeyAttr.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.NotSupported);
									continue;
								}
								
								
								String csvAuthoringFmt = curDOJobKeyAttr.getSource();	// new source computed above
								String sAttr_CadOrigin = curDOJobKeyAttr.getBOAttributeValue(PLMDerivedFormatJobServices.CAD_ORIGIN);
								// The extension of the conversion inputs is accepted as a source too
								List<String> lSourceExt = new ArrayList<String>(Arrays.asList(rule.getSource().split(",")));
								// The Extension conversion input widens the accepted sources. For
								// example, rule sources a,b with Extension c accept a, b or c,
								// compared ignoring case.
								String cfgExtension = curDOJobKeyAttr.getMapConversionInputs().get("Extension");
								if (cfgExtension != null && !cfgExtension.isEmpty() && !lSourceExt.contains(cfgExtension)) {
									lSourceExt.add(cfgExtension);
								}
								
								_log.debug("Source Extension List = {}",lSourceExt);
								
								Optional<String> first = lSourceExt.stream().filter( curSourcefmt -> csvAuthoringFmt.equalsIgnoreCase(curSourcefmt)).findFirst();
								if( ! (first.isPresent() && sAttr_CadOrigin.equalsIgnoreCase(rule.getCategory())) ) {
									curDOJobKeyAttr.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.NotSupported);
									_log.warn("DO Rule {} not applicable for input object - RuleSource={}, RuleCADOrigin={}, InputSource={}, InputCADOrigin={} "
											, sRuleId, rule.getSource(), rule.getCategory(), csvAuthoringFmt, sAttr_CadOrigin );
										continue;
								}
															
								//check for PartExtension criteria
								String sRulePartExt = rule.getPartExtension();
								// An empty rule part extension accepts any parent; otherwise the
								// parent's interface list must contain it exactly.
								if( !(sRulePartExt.isEmpty() || interfaceList.contains(sRulePartExt)) ) {
									_log.debug("RuleId {}, part extension {} doesn't have PartExtension or is not in interfaceList  {}", sRuleId, sRulePartExt);
									curDOJobKeyAttr.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.NotSupported);
									continue;
								}
																
							}
							// Let's check if it is a Config representation
							//inputIsRep = "TRUE", so we must now check that it is a 3DPart
							String inputIs3DPart = bosWithSel.getSelectData("attribute[PLMEntity.V_usage]");
							
							_log.debug("inputIs3DPart: {}, CADOrigin {}", inputIs3DPart  , cadOrigin);
							// Only 3DPart representations lead to their parent reference, and the
							// first parent physical id is fetched with its own select.
							if(inputIs3DPart.equalsIgnoreCase("3DPart")) {
								_log.debug("It is a Rep 3DPart: navigate to ref");

								StringList parentRefIds = bosWithSel.getSelectDataList("to[VPMRepInstance].from.physicalid");
								String refId = parentRefIds.get(0);
								_log.debug("Ref physicalid: {}", refId);
								
								
								// Added for family support
								// ---------------------
								// get the reference id and the name of the xCAD config 
								// just by double Hop from rep
								//-----------------------------
								_log.debug("Before getting assocaited Ref  details");
								
								StringList curRefList = new StringList(1);
								curRefList.add(refId);
								
								BusinessObjectWithSelectList bosRefList = BusinessObject.getSelectBusinessObjectData(context, curRefList, refSelects, getTo);
								
								BusinessObjectWithSelect bosRef = bosRefList.getElement(0); // Get the single BObject
								String sXcadGenExt = bosRef.getSelectData("interface[XCADGenericRefExtension]");
								_log.debug("XCADGenExtFound: {}", sXcadGenExt);
								// A parent that carries the generic reference extension is
								// recorded as a family object under its type.
								if(sXcadGenExt.equalsIgnoreCase("TRUE")) {
									String sGenRefType = bosRef.getSelectData("type");
									curDOJobKeyAttr.addMapFamilyObjects(sGenRefType, refId);
								}

								String sRefType = bosRef.getTypeName(context);	

								String refName = bosRef.getName(context);
								// Parent name, revision and title are stored only when present.
								if(refName != null) curDOJobKeyAttr.addBOAttribute("RefName", refName);
								String refRevision = bosRef.getRevision();
								if(refRevision != null) curDOJobKeyAttr.addBOAttribute("RefRevision", refRevision);
								String refTitle = bosRef.getSelectData(DomainConstants.SELECT_ATTRIBUTE_VNAME);
								if(refTitle != null) curDOJobKeyAttr.addBOAttribute("RefTitle", refTitle);
								_log.debug("Ref T {} N {} R {} TITLE {} ",sRefType, refName, refRevision, refTitle);

							} // End of post computing if xCAD config / not geometry process
							else {
								_log.debug("Simple Rep case, no associated 3DPart ");
							}
							
							
						} // end if inputIsRep
						else {
							// failed getting the best Rep 
							_log.error("unexpected no Representation case {}",sPhysicalID);
						}
						
						_log.debug("curJob getJobTitle {}", curDOJobKeyAttr.getJobTitle());
						_log.debug("curJob getJobName {}", curDOJobKeyAttr.getJobName());
					}   // iter2 <-> Jobs
				} // for j
			} // if GPIds present
			else {
				_log.error("computeBOAttributes on invalid ENODOJobSelectedBOmodel no model identifier");
			}
			
		}  catch (Exception e) {
			// Any exception stops processing of the remaining objects and jobs and is logged, and
			// the method still returns true.
			_log.error("ENODOJobSelectedBO: ERROR => Exception in computeBOAttributes", e );
		} 
        
		return true;
	}

	
	// Optimized Family data fetch; called during the batch job creation
	public boolean computeBulkFamilyAttributes(Context context, List<PLMDOJobKeyAttributes> joblist) {
		// Fills the per-configuration data of family jobs. One bulk select runs over the distinct
		// configuration references of all toKeep jobs, then every job's config object for a
		// reference receives the same values.
		int nbInputs = joblist.size();
		Map<String, List<ENODOJobXcadConfig> > mapRefToDoJobXcadConfig = new HashMap<String, List<ENODOJobXcadConfig> >(nbInputs*16); //This needs to be an array of the configs needed
		StringList lSelectedRefs = new StringList(nbInputs*16);
		
		// Loop on the input set
		Iterator<PLMDOJobKeyAttributes> iter = joblist.iterator();  // iterator of jobdokey
		while (iter.hasNext()) {
			PLMDOJobKeyAttributes curDOJobKeyAttr = iter.next();
			// Select only the keepers  
			if( curDOJobKeyAttr.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.toKeep ) {
				Set<String> childrenRefList = curDOJobKeyAttr.getRefPhysicalIds();//list of all the individual children of gpinputid
				
				_log.debug("model id: {}",curDOJobKeyAttr.getModelIdentifier());
				_log.debug("childrenRefList: {}",childrenRefList);
				
				Iterator<String> refIter = childrenRefList.iterator();
				while(refIter.hasNext()) {
					String refId = refIter.next();
					// Each reference enters lSelectedRefs once, and its list gathers the config
					// object of every job that uses it; for example, two jobs on one reference
					// give a list of two.
					List<ENODOJobXcadConfig> xcadConfigList = mapRefToDoJobXcadConfig.get(refId);
					
					if (xcadConfigList == null ) {
						xcadConfigList = new ArrayList<ENODOJobXcadConfig>() ;
						xcadConfigList.add( curDOJobKeyAttr.getXCADConfig(refId) );
						mapRefToDoJobXcadConfig.put( refId, xcadConfigList );
						lSelectedRefs.add( refId );
					} 
					else {
						xcadConfigList.add( curDOJobKeyAttr.getXCADConfig(refId) );
					}
				} // end of refIter
			}
		}  // end of jobDOKeyAttr iter
		
		int nbSelectedRef = lSelectedRefs.size();
		if(lSelectedRefs != null && !lSelectedRefs.isEmpty() && nbSelectedRef>0) {
			StringList objectSelects = new StringList(16);
			objectSelects.add("physicalid");
			objectSelects.add("type.kindof[PLMCoreReference]"); 
			objectSelects.add("relationship[VPMRepInstance].to.type");
			objectSelects.add("relationship[VPMRepInstance].to.physicalid");
			objectSelects.add("relationship[VPMRepInstance].to.attribute[StreamDescriptors]");
			objectSelects.add("attribute[XCADItemExtension.V_ItemName]");
			objectSelects.add("attribute[XCADItemExtension.V_ItemInternalID]");
			String sAttrUsageForRepsPart = "relationship[VPMRepInstance].to.attribute[PLMEntity.V_usage]";
			objectSelects.add(sAttrUsageForRepsPart);
			objectSelects.add("attribute[XCADGenericRefExtension.V_XCADVirtualStreamInfo]");
	
			try {
				_log.debug("computeFamilyAttributes Start for {} configurations", nbSelectedRef );

					// As in computeBulkBOAttributes, element j is matched back through the
					// selected physicalid, which must equal the reference key.
					BusinessObjectWithSelectList bosList = BusinessObject.getSelectBusinessObjectData(context, lSelectedRefs, objectSelects, false);
				
					// loop on GP id list (model)
					for(int j=0; j < nbSelectedRef; j++) {
						_log.debug("oidList length: {}",lSelectedRefs.size());
						BusinessObjectWithSelect bosWithSel = bosList.getElement(j);
	
						// Check that I have result
						String sPhysicalID = bosWithSel.getSelectData("physicalid");
						_log.debug("sPhysicalID: {}",sPhysicalID);
	
						String refPhysicalId = bosWithSel.getSelectData("physicalid");

						String inputIsRef = bosWithSel.getSelectData("type.kindof[PLMCoreReference]");
	
						// Only objects of the PLMCoreReference kind are processed; anything else
						// is logged as an error.
						if(inputIsRef.equalsIgnoreCase("TRUE")) {
							StringList repList = bosWithSel.getSelectDataList("relationship[VPMRepInstance].to.physicalid");
							StringList repTypeList = bosWithSel.getSelectDataList("relationship[VPMRepInstance].to.type");
							StringList repUsageList=bosWithSel.getSelectDataList(sAttrUsageForRepsPart);
							
							String sRepID = null;
							String sRepType = null;
							String sName = bosWithSel.getSelectData("attribute[XCADItemExtension.V_ItemName]");
							String sID = bosWithSel.getSelectData("attribute[XCADItemExtension.V_ItemInternalID]");
							String sVirtualStreamInfo = bosWithSel.getSelectData("attribute[XCADGenericRefExtension.V_XCADVirtualStreamInfo]");
							
							_log.debug("Rep Instance Size = {}",repList.size());
							_log.debug("Rep Usage retrieved = {}",repUsageList.toString());
							// The first representation whose usage is 3DPart, ignoring case, gives
							// the rep id and type. The three lists are read by the same index.
							for(int k=0; k<repList.size(); k++) {
								if(repUsageList.get(k).equalsIgnoreCase("3DPart")) {
									sRepID = repList.get(k);
									sRepType = repTypeList.get(k);

									break;
								}
							}
															
							
							// Retrieve Stream Details
							String strgetStreams = bosWithSel.getSelectData("relationship[VPMRepInstance].to.attribute[StreamDescriptors]");
							
							StreamDescriptorList streamDescriptorList = new StreamDescriptorList(strgetStreams);
							
							// createCase is true when the stream descriptors have no linkable
							// entry, and false when one exists.
							boolean createCase = false;
							if(Objects.nonNull(streamDescriptorList)) {
								if(Objects.nonNull(streamDescriptorList.getLinkableSD())) {
									//The linkable already exists; do nothing
									createCase = false;
								}
								else {
									//There's no linkable stream descriptor; an independent
									//Linkable will be created
									createCase = true;
								}
							}
							
								for(ENODOJobXcadConfig curJobXcadConfig: mapRefToDoJobXcadConfig.get(refPhysicalId)) {
									if(sRepID != null) curJobXcadConfig.setRepPhysicalId(sRepID); 
									if(sRepType != null) curJobXcadConfig.setRepType(sRepType); 
									if(sName != null && !sName.isEmpty()) {
										_log.debug("ItemName = {}", sName);
										
										curJobXcadConfig.setConfigName(sName);
									}
									// The internal id must parse as a short. For example, 12
									// works, while 40000 or abc only log a warning and leave the
									// previous value.
									if(sID != null && !sID.isEmpty()) {
										_log.debug("ItemID = {}", sID);
										try {
										    curJobXcadConfig.setItemInternalID(Short.valueOf(sID));
										}
										catch (Exception e) {
										    _log.warn("Unsupported Item InternalID {}",sID);
										}
									}
									curJobXcadConfig.setCreateCase(createCase);
									// Virtual stream info is "<itemInternalID>@<configName>"
									if(sVirtualStreamInfo != null && !sVirtualStreamInfo.isEmpty()) {
										_log.debug("Config Details = {}", sVirtualStreamInfo);
										// The value is split at the first @; for example,
										// 3@Default gives id 3 and name Default. These values
										// override the item name and id read above.
										String sConfigID= sVirtualStreamInfo.substring(0, sVirtualStreamInfo.indexOf("@"));
										String sConfigName = sVirtualStreamInfo.substring(sVirtualStreamInfo.indexOf("@") +1);
										_log.debug("Config ID = {}, Name = {}", sConfigID,sConfigName);
										
										try {
										    curJobXcadConfig.setItemInternalID(Short.valueOf(sConfigID));
										}
										catch (Exception e) {
										    _log.warn("Unsupported Item InternalID {}",sConfigID);
										}
										curJobXcadConfig.setConfigName(sConfigName);
									}
									_log.debug("RefPID {}, RepPID {}, RepType {}, ItemName {} "
										, refPhysicalId, sRepID, sRepType, sName);
	
									// A missing ref, rep, rep type or name only logs a warning;
									// the config keeps whatever values it had.
									if( refPhysicalId == null || refPhysicalId.isEmpty() ||
										sRepID==null          || sRepID.isEmpty()        ||
										sRepType==null        || sRepType.isEmpty()      ||
										sName==null           || sName.isEmpty()             ) 
									{
										_log.warn("incomplete information from DB for {}" , sPhysicalID);
									}
								} // for loop
							
						} // Ref type
						else {
							// should expect 'reference' else there is a MQL API error
							_log.error("This should not happen as VPMReference is stored for family config {}" , refPhysicalId);
						}
						
					} // Loop on references
				
			} catch (Exception e) {
				// Errors are logged without the exception, and the method still returns true.
				_log.error("ENODOJobSelectedBO: ERROR => Exception in computeFamilyAttributes" );
			} 
			
			
	        
		} // if Elements to navigate exist
		else {
			_log.debug("computeFamilyAttributes : No Family Config objects set");
		}
		
		
		return true; //True despite of no refs around
	}	
	
	
	//---------------------------------------------------------------------------------------------------------------
	private boolean sortPrerequsiteFamilyObjects( List<PLMDOJobKeyAttributes> joblist ) {
		// Only toKeep jobs whose target is ExactGeometry, ignoring case, and that have more than
		// one configuration get their configurations ordered and prerequisites defined. Always
		// returns true.
		int nbJobs = joblist.size();
		_log.debug("sortPrerequsiteFamilyObjects Start - nbDOJobs {} ",nbJobs);
        String target;
        
		for(PLMDOJobKeyAttributes curDoJob: joblist) {
			target = curDoJob.getTarget();
			if( curDoJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.toKeep &&
				target.equalsIgnoreCase("ExactGeometry") ) {
	
				int nbConfigs = curDoJob.getNbConfig();
				_log.debug("sortPrerequsiteFamilyObjects nb configs in job - nbConfigs {} ", nbConfigs);
				if( nbConfigs > 1 ) {
					curDoJob.sortAndDefinePreqForXCADConfigs();
				}
			}  // Mono representation is OK
		}   // end of job loop
			     
        return true;
    }   
	
	
	//---------------------------------------------------------------------------
	// Default conversion parameters of each job; to be called internally
	public void setDefaultConversionParameters(List<PLMDOJobKeyAttributes> joblist) {
	
		for(PLMDOJobKeyAttributes curDoJob: joblist) {
			// Stream ids are derived from the loaded rules first, since the checks and defaults
			// below read them.
			curDoJob.setStreamIDs(doRules);
			String target  = curDoJob.getTarget();
			String source  = curDoJob.getSource();
			String inputStreamId = curDoJob.getInputStreamId();                  // computed earlier
	        String outputStreamId = curDoJob.getOutputStreamId();                  // computed earlier  
			String category  = curDoJob.getCategory();               // DO Rule category
			String converter = curDoJob.getConverter();
			Map<String,String> mapConversionInputs = curDoJob.getMapConversionInputs();
			
			// STEP inputs are NotSupported unless the upper-cased category is in the ECAD list,
			// and such jobs skip all later steps.
			if( ENODOCommon.isInputSTEP(source , inputStreamId) && !ENODOWebServiceConstants.ECADSupportingSTEPConversion2Linkable.contains(category.toUpperCase())) {
				// no conversion allowed for this Input
				curDoJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.NotSupported );
				continue;
			}
			
			//Security control to prevent creation of non supported Jobs
			// if exactGeometry generation is essayed someone else than DS
			if (target.equalsIgnoreCase("ExactGeometry") && !converter.isEmpty() && !converter.equals("3DEXPERIENCE") ) {
				// For an ExactGeometry target, a non-empty converter other than the default is
				// accepted only if the category is in the partner list and the converter equals
				// the environment value. Otherwise the job is NotSupported.
				_log.warn("request for exactGeometry generation by someone else than DS {}" , converter);
				// exception for those knowing what they are doing with PartnerConverter job
				if(      ENODOWebServiceConstants.CADSupportingPartnerConversion2Linkable.contains(category.toUpperCase()) &&
						 converter.equals(linkableNotReadyForProduction)                                                       ) {
					// We accept
				}
				else {
					_log.error( "{} not allowed to do such sensitive conversion" , converter);
					curDoJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.NotSupported );
					continue;
				}
			}
			
			// Mark the Elysium jobs: converter and output stream
			if(ENODOCommon.isForElysiumConverter(target, converter)) {
				// A matching target and converter pair rewrites the converter name and sets the
				// output stream id to the upper-cased target; for example, target jt gives JT.
				curDoJob.setConverter("Elysium");
				curDoJob.setOutputStreamId(target.toUpperCase());
			}
							
			// Defaults are computed from the values read before the converter rewrite above, and
			// each default entry is added through addMapConversionInputs.
			Map<String,String> mapDefConvInputs = ENODOCommon.getDefaultConversionParameters(target, source, inputStreamId, outputStreamId, category, converter, mapConversionInputs );
			mapDefConvInputs.entrySet().forEach(
					(e) -> curDoJob.addMapConversionInputs( e.getKey(), e.getValue() ));
		}

    }

	/**
	 * Rule matching runs over the rules loaded by this instance.
	 */
	public DerivedOutputRule getTheRightRule(String source, String target, String category, String converter, String option, String usage) {
		return ENOGetDORules.getTheRightRule(doRules, source, target, category, converter, option, usage);
	}

	/**
	 * Null when no rule matches.
	 */
	public String getTheRightRuleId(String source, String target, String category, String converter, String option, String usage) {
		DerivedOutputRule rule = ENOGetDORules.getTheRightRule(doRules, source, target, category, converter, option, usage);
		return rule != null ? rule.getRuleId() : null;
	}
	
	/**
	 * Same lookup, with the extra id and the family-type map passed through; null when no rule
	 * matches.
	 */
	public String getTheRightRuleId(String source, String target, String category, String converter, String option, String usage ,String drID, Map<String, String> familyTypeMap) {
		DerivedOutputRule rule = ENOGetDORules.getTheRightRule(this.doRules, source, target, category, converter, option, usage ,drID ,familyTypeMap);
		return rule != null ? rule.getRuleId() : null;
	}
}
