/*
 * Screens a list of DO Job key attributes before Job creation by changing each Job's create status
 * in place, so the caller reads the verdicts back from the same list. Every method works only on
 * Jobs still toKeep, so a Job that one pass marks is left out of every later pass. The methods
 * find Jobs whose DOs already exist and are sync'ed, fill missing file site ids, mark repeats
 * within the input, and compare Jobs with SUBMITTED Jobs already stored. That last check can also
 * change the stored Jobs, raising their priority or data size. All database and file-location
 * calls use the one Context given to the constructor.
 */
package com.lanvebex.dojobservices;

import com.lanvebex.derivedoutput.RepDOinCV.ENODOCVAccess2;
import com.lanvebex.derivedoutput.docommonservices.ENODOConvAdminFwd;
import com.lanvebex.derivedoutput.docommonservices.ENODOJobQuery;
import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.matrixone.fcs.mcs.FileLocation;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates DO Jobs before their creation: checks whether a sync'ed DO already
 * exists for the Job, whether the Job duplicates another input Job or an
 * already pending Job, and retrieves the site id of the Job's file.
 */
public class ENODOJobValidator {
    final static Logger _log = LoggerFactory.getLogger(ENODOJobValidator.class);

    // Fields
    private Context context = null;

    /**
     * The Context is kept for the life of the validator and passed to every lookup, query and
     * attribute update, so it must stay open while any method runs.
     */
    public ENODOJobValidator(Context ctx) {
        context = ctx;
    }

    /**
     * Only Jobs still toKeep are checked. Any toKeep Job whose DOs all exist and are sync'ed is
     * set to useless, unless its sync check is skipped (forceUpdate among others). Exceptions are
     * logged and swallowed, so statuses set before a failure stay and the rest are left unchanged.
     */
    void AreDOsExistAndSync(List<PLMDOJobKeyAttributes> iRepList) {
        try {

            // The one access object serves both the bulk index lookup and the per-Job DO fetches
            // in the second pass.
            ENODOCVAccess2 access = new ENODOCVAccess2(context);
            // Flat list of every id to resolve in a single bulk call. A consolidated Job adds one
            // entry per reference and any other Job adds its model identifier, so ids may repeat
            // across Jobs.
            List<String> lITReps = new ArrayList<String>(iRepList.size());
            // Jobs whose sync check is not skipped; only they are checked in the second pass
            List<PLMDOJobKeyAttributes> lCheckedJobs = new ArrayList<PLMDOJobKeyAttributes>(iRepList.size());
            PLMDOJobKeyAttributes docJobAttr;
            for (int i = 0; i < iRepList.size(); i++) {
                docJobAttr = iRepList.get(i);
                if (docJobAttr.getJobCreateStatus() != PLMDOJobKeyAttributes.JobCreateStatus.toKeep) {
                    continue;
                }
                if (docJobAttr.isForceUpdate()) {
                    // skip SYNC check in case of force
                    _log.debug("AreDOsExistAndSync : skipping sync check because of forceUpdate is {}",
                            docJobAttr.isForceUpdate());
                    continue;
                }

                // Skip for target nocoversion
                if ("NoConversion".equalsIgnoreCase(docJobAttr.getTarget())) {
                    _log.debug("AreDOsExistAndSync : skipping sync check because of Job Target is {}",
                            "NoConversion");
                    continue;
                }
                // Skip for OutputStreamID is authoringvisu

                if (docJobAttr.getOutputStreamId().equalsIgnoreCase("authoringvisu")) {
                    _log.debug("AreDOsExistAndSync : skipping sync check because of OutputStreamID is {}",
                            "authoringvisu");
                    continue;
                }
                // Skip for ConversionInput OMBCatBackTargetLevel
                Map<String, String> mConvInput = docJobAttr.getMapConversionInputs();
                // Either key makes the Job skip the sync check, in both passes.
                if (mConvInput.containsKey("OMBCatBackTargetLevel")
                        || mConvInput.containsKey("AdditionalFeatures")) {
                    _log.debug(
                            "AreDOsExistAndSync : skipping sync check because of OMBCatBackTargetLevel/AdditionalFeatures param");
                    continue;
                }
                // Collect the information for all requested conversions
                Set<String> lRefPhysicalIds = docJobAttr.getRefPhysicalIds();
                // A non-empty reference set marks a consolidated conversion, which needs a DO per
                // reference. Otherwise the Job's own model identifier is looked up.
                if (lRefPhysicalIds.size() > 0) {
                    lITReps.addAll(lRefPhysicalIds);
                } else {
                    lITReps.add(docJobAttr.getModelIdentifier());
                }
                lCheckedJobs.add(docJobAttr);
            }

            _log.debug("AreDOsExistAndSync : asking for DOs for  {} DOJobs", lITReps.size());
            // Ids present in the returned map are replaced by the mapped value before getRepDO.
            // Ids absent from it are passed as they are.
            Map<String, String> lITRepToRel2RepMap = access.retrieveAllDOsfromIndex(lITReps);

            String it, fmt;
            Map<String, String> mConvInput;
            Set<String> lRefPhysicalIds;
            // The second pass checks only the Jobs collected above; those skipped there (forced,
            // NoConversion, authoringvisu, OMBCatBackTargetLevel/AdditionalFeatures) stay toKeep.
            for (int i = 0; i < lCheckedJobs.size(); i++) {
                docJobAttr = lCheckedJobs.get(i);

                if (docJobAttr.getJobCreateStatus() != PLMDOJobKeyAttributes.JobCreateStatus.toKeep) {
                    continue;
                }
                it = docJobAttr.getModelIdentifier();
                fmt = docJobAttr.getTarget();
                // For XVL and xv2 targets the DO is looked up with an empty conversion-input map,
                // so the Job's conversion inputs play no part in finding an existing DO of these
                // formats.
                if (fmt.equalsIgnoreCase("XVL") || fmt.equalsIgnoreCase("xv2"))
                    mConvInput = new HashMap<String, String>();
                else
                    mConvInput = docJobAttr.getMapConversionInputs();
                lRefPhysicalIds = docJobAttr.getRefPhysicalIds();
                // Consolidated conversion
                if (!lRefPhysicalIds.isEmpty()) {
                    // Stays true only if every reference has a sync'ed DO. For example, with
                    // references {A, B}, if A is sync'ed but B has no DO, the loop breaks at B and
                    // the Job stays toKeep; if both are sync'ed, it becomes useless.
                    boolean allconsodo = true;
                    for (String ref : lRefPhysicalIds) {
                        it = ref;
                        if (lITRepToRel2RepMap.containsKey(ref)) {
                            it = lITRepToRel2RepMap.get(ref);
                        }
                        IENODOStream existingDO = access.getRepDO(it, fmt, mConvInput);
                        if (existingDO == null) {
                            _log.debug("the config {} associated to the Job has no {} DO yet", ref, fmt);
                            allconsodo = false;
                            break;
                        } else if (!existingDO.getSynchroStatus()) {
                            _log.debug("the config {} associated to the Job has an UNSYNC {} DO yet", ref, fmt);
                            allconsodo = false;
                            break;
                        }
                        // else the DO exists and status synchro=true
                        _log.debug("the Config {} associated to the Job has already a sync'ed  {}DO ! no need to redo",
                                ref, fmt);
                        continue;
                    }
                    if (allconsodo) {
                        // For a consolidated conversion all configurations must have a sync'ed DO
                        _log.debug(
                                "All the configs of Rep {} associated to the Job have already a sync'ed  {}DO ! no need to redo",
                                docJobAttr.getModelIdentifier(), fmt);
                        docJobAttr.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.useless);
                        // prevent any further validation
                    }
                } else {

                    // Single-rep case: the model identifier, resolved through the index map when
                    // possible, selects the DO.
                    if (lITRepToRel2RepMap.containsKey(it)) {
                        it = lITRepToRel2RepMap.get(it);
                    }
                    IENODOStream existingDO = access.getRepDO(it, fmt, mConvInput);

                    // With no DO yet, the Job stays toKeep. An existing but unsync'ed DO also
                    // leaves it toKeep, because only a true synchro status changes the status
                    // below.
                    if (existingDO == null) {
                        _log.debug("the Rep {} associated to the Job has no {} DO yet", docJobAttr.getModelIdentifier(),
                                fmt);
                        continue;
                    }
                    // else the DO exists

                    if (existingDO.getSynchroStatus()) {

                        _log.debug(
                                "the Rep {} associated to the Job has already a sync'ed  {}DO ! no need to redo",
                                docJobAttr.getModelIdentifier(), fmt);
                        docJobAttr.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.useless);
                        // prevent any further validation

                    }
                }
            }

        } catch (Exception e) {
            _log.error("Exception in AreDOsExistAndSync", e);
        }
    }

    /**
     * Fills in the site id of each toKeep Job that is not for the conversion admin, has no site id
     * yet and has file info, asking the file location service for one file per call. Returns true
     * when the loop completes; any exception stops the loop, returns false and keeps the site ids
     * already set.
     */
    boolean retrieveSiteId(List<PLMDOJobKeyAttributes> iRepList,ENODORestServiceManager restService) {
        try {
            for (PLMDOJobKeyAttributes job : iRepList) {
		if (job.getJobCreateStatus() != PLMDOJobKeyAttributes.JobCreateStatus.toKeep || job.getForConvAdmin()==1)
                {
                    continue;
                }
                if(job.getSiteId() != null && !job.getSiteId().isEmpty())
                	continue;

                // These three values come from the Job's business object attributes. A missing or
                // empty fileInfo skips the Job and leaves its site id as it was.
                String objectPhysicalId = job.getBOAttributeValue("objectPhysicalID");
                String fileInfo = job.getBOAttributeValue("fileInfo");
                String format = job.getBOAttributeValue("format");

                _log.debug("id and info  and format from getboattribute is {} {} {}",
                        objectPhysicalId, fileInfo, format);

                if (fileInfo == null || fileInfo.isEmpty()) {
                    _log.debug("Skipping the job as fileinfo is not available");
                    continue;
                }
                _log.debug("creating FileLocationData  request SiteId");
                // One request object per Job, so N eligible Jobs make N separate getFileData
                // calls.
                FileLocation.FileLocationData data = new FileLocation.FileLocationData();
                data.boid = objectPhysicalId;
                // The lookup is made with the format of the site-id request and the fileInfo
                // attribute as the file name.
                data.format = ENODOJobSelectedBO.FILE_FORMAT;
                data.filename = fileInfo;

                List<FileLocation.FileLocationData> dataList = Arrays.asList(data);

                _log.debug("data for site id {}", dataList);

                // The call fills status and geo on the same data object passed in the list, and
                // both are read right after it.
                FileLocation.getFileData(this.context, dataList, false, null);

                int status = data.status;
                String siteid = null;
                // Only status 0 yields a site id, taken from geo. Statuses 1 to 3 are logged as
                // errors, and any other value passes silently; in all these cases siteid stays
                // null.
                switch (status) {
                    case 0:
                        siteid = data.geo;
                        _log.debug("siteID Found {}", siteid);
                        break;

                    case 1:
                        _log.error("Buiness object does not exist");
                        break;

                    case 2:
                        _log.error("file of format does not exist on Buiness object");
                        break;

                    case 3:
                        _log.error("Generic Error (an additional field 'detail' is provided in such a case in order to provide related error message)");
                }

                _log.debug("Here status is {} and site id is {} ", status, data.geo);

                // Set even when the lookup failed. The Job reached this point with a null or empty
                // site id, so a failed lookup leaves it null, for example after status 1.
                job.setSiteId(siteid);
            }
            return true;
        } catch (Exception exception) {
            _log.error("Exception occure while getting SiteID from Object", exception);
            return false;
        }
    }

    /**
     * This function marks all duplicate jobs in the list given as inputJobs.
     * We consider a job as valid input job/duplicate iff
     * it belongs to same dataset/model
     * both job has the same target
     * mapConversionInputs are similar.
     * One of the duplicates will remains being considered same job while other will be marked as duplicate
     * */
    public void findInputDuplicateJobs(List<PLMDOJobKeyAttributes> inputJobs) {
        _log.debug("findInputDuplicateJobs Start");
        int totalJobsInput = inputJobs.size();
        // Zero or one Job cannot hold a pair, so nothing is grouped or marked.
        if (totalJobsInput <=1 )
            return ; // no duplicacy possible if there is only one or no job

        // Groups only toKeep Jobs by model identifier, so Jobs of different models are never
        // compared.
        Map<String, List<PLMDOJobKeyAttributes>> modelList = new HashMap<String, List<PLMDOJobKeyAttributes>>(totalJobsInput);
        for(PLMDOJobKeyAttributes jobKeyAttri : inputJobs)
        {
        	if(jobKeyAttri.getJobCreateStatus() != PLMDOJobKeyAttributes.JobCreateStatus.toKeep)
        		continue ;
            String modelIdentifier = jobKeyAttri.getModelIdentifier();
            List<PLMDOJobKeyAttributes> currentModelList = null;

            // Re-putting the same list under its key after an add is harmless; only a new list
            // needs the put.
            if(modelList.containsKey(modelIdentifier))
            {
                currentModelList = modelList.get(modelIdentifier);
                currentModelList.add(jobKeyAttri);
            }
            else
            {
                currentModelList = new ArrayList<PLMDOJobKeyAttributes>();
                currentModelList.add(jobKeyAttri);
            }

            modelList.put(modelIdentifier, currentModelList);
        }

        for(Map.Entry<String, List<PLMDOJobKeyAttributes>> jobs : modelList.entrySet())
        {
            List<PLMDOJobKeyAttributes> sameModelJobs = jobs.getValue(); // all these jobs correspond to same datasets.
            int currentModelJobCount = sameModelJobs.size();
            PLMDOJobKeyAttributes currentTestJob = null;
            PLMDOJobKeyAttributes tempTestJob = null;
            // Each Job is compared with every later one in its group, so the first in list order
            // stays toKeep and matching later Jobs become inputDuplicate. For example, J1, J2 and
            // J3 with targets CGR, cgr and CGR and equal inputs leave J1 toKeep and mark J2 and
            // J3.
            for(int i = 0; i < currentModelJobCount ; i++ )
            {
                currentTestJob = sameModelJobs.get(i);
                for(int j = i+1 ; j < currentModelJobCount ; j++)
                {
                    tempTestJob = sameModelJobs.get(j);
                    if(tempTestJob.getJobCreateStatus() == PLMDOJobKeyAttributes.JobCreateStatus.inputDuplicate) // no need to consider anymore
                        continue;
                    // Targets match case-insensitively, while conversion inputs must be equal key
                    // for key and value for value, in any order.
                    if(currentTestJob.getTarget().equalsIgnoreCase(tempTestJob.getTarget()))
                    {
                        Map<String, String> mapConversionInputs = currentTestJob.getMapConversionInputs();
                        Map<String, String> mapCompConversionInputs = tempTestJob.getMapConversionInputs();

                        if(mapConversionInputs.equals(mapCompConversionInputs))
                        {   // mark as duplicate, as it is similar to the given jobs
                            _log.debug("Input Jobs are duplicate");
                            tempTestJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.inputDuplicate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups the toKeep Jobs by model identifier, queries SUBMITTED Jobs stored for those models,
     * and gives each matching input Job a duplicate status that depends on size, priority and
     * owner. Failures inside the query block are logged and swallowed. Exceptions from the
     * conversion-service check or the grouping loop reach the caller.
     */
    void alreadyAPendingJobs(List<PLMDOJobKeyAttributes> iRepList,ENODORestServiceManager restService) throws Exception {
        _log.debug("Bulk mode AlreadyAPendingJob enter ---");
        // Chk if job already exist.
        // get all the jobs reading using query into list
        // compare each job against the existing job one by one
        Map<String, List<PLMDOJobKeyAttributes>> modelList = new HashMap<String, List<PLMDOJobKeyAttributes>>();
        int totalJobsInput = iRepList.size();
        Set<String> setModelIdentifiers = new HashSet<String>(totalJobsInput);
        PLMDOJobKeyAttributes jobKeyAttr;
        // Evaluated once per call. Jobs for the conversion admin are left out only when the
        // service is available; otherwise they are checked like any other Job.
        boolean conversionService = ENODOConvAdminFwd.isConversionServiceAvailable(restService);
        for(int i =0; i < totalJobsInput; i++)
        {
            jobKeyAttr = iRepList.get(i);
            _log.debug("iJobKeyAttribute : {}", jobKeyAttr);
            if (jobKeyAttr.getJobCreateStatus() != PLMDOJobKeyAttributes.JobCreateStatus.toKeep)
                continue;
            if(conversionService && jobKeyAttr.getForConvAdmin() == 1)
            {
                // conversion service exists and the job is for service
                _log.debug("skip sync check for service case");
                continue;
            }

            String modelIdentifier = jobKeyAttr.getModelIdentifier();
            // Distinct model identifiers become the query filter, so duplicate models among the
            // Jobs cost nothing extra.
            setModelIdentifiers.add(modelIdentifier);
            List<PLMDOJobKeyAttributes> currentModelList = null;

            if(modelList.containsKey(modelIdentifier))
            {
                currentModelList = modelList.get(modelIdentifier);
            }
            else
            {
                currentModelList = new ArrayList<PLMDOJobKeyAttributes>();
            }

            currentModelList.add(jobKeyAttr);
            modelList.put(modelIdentifier, currentModelList);
        }
        String jobId = null;
        int totmodelsforQuery = setModelIdentifiers.size();
        _log.debug("AlreadyAPendingJobs : Checking duplicate state for DOs for  {} DOJobs", totmodelsforQuery);
        // With no eligible Job, the query block is skipped and every status stays as it was.
        if (setModelIdentifiers.size() > 0)
        try
        {
            List<String> jobIds = null;
            StringList inputList = new StringList(totmodelsforQuery);
            Iterator<String> ite = setModelIdentifiers.iterator();
            while(ite.hasNext()) // all Physical ID list with which query has to be performed
                inputList.add(ite.next());

                // retrieve all Pending backlog with given set of models id.
            StringList orderBy = new StringList();
            // Sets the order of the returned Jobs. That order matters: an input Job matching
            // several stored Jobs gets the status and name from the last one processed.
            orderBy.add("-originated");

            // Query on the pending backlog
            ENODOJobQuery doQuery = new ENODOJobQuery(context, orderBy);
            /*
             * Define what you want to return AttrStringList:Selectable are:
             */
            StringList selectattributes = new StringList(8);
            selectattributes.add("name");
            selectattributes.add("owner");
            selectattributes.add("attribute[ENOJobStatus]");
            selectattributes.add("attribute[ENOJobPriority]");
            selectattributes.add("attribute[ENOJobTarget]");
            selectattributes.add("attribute[ENOBatchInputParameters]");
            selectattributes.add("attribute[Server Unique Identifier]");
            selectattributes.add("attribute[ENOJobDataSize]");

            doQuery.addSelectAttribute(selectattributes);
            // Stored Jobs are matched on Server Unique Identifier against the model identifiers
            // and on a SUBMITTED status.
            doQuery.setFilterOnServerUniqueIdentifier(inputList); // list of job ID with which to be compared with.
            doQuery.setFilterOnObjectWithAttributeKeyAndValue("attribute[ENOJobStatus]",
                    ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString());
            // Caps the fetch at ten stored Jobs per model; for example, 3 models allow up to 30
            // results.
            int maximumJobs = totmodelsforQuery * 10;
            // Issue the query

            // get all existing jobs in bulk.
            jobIds = doQuery.getJobInfoBulk(maximumJobs);
            
            _log.debug("List of DOJobs for physical ids -- {} are -- {} ", setModelIdentifiers, jobIds);
            for(int i = 0 ; i < jobIds.size(); i++)
            {
                jobId = jobIds.get(i);
                _log.debug("Checking attributes for DO Job -- {} ", jobId);
                Map<String,String> attributeMap = doQuery.getDOJobAttributes(jobId);
                _log.debug("Attr Map for id -- {} -- is {} ", jobId, attributeMap);
                // Eight selectables were requested, so a map with six entries or fewer is treated
                // as incomplete and that stored Job is skipped.
                if(attributeMap == null || attributeMap.size() <= 6)
                {
                    _log.warn("failed to get DOJob details for {}");
                    continue;
                }
                String existingJobName = null;
                String szInput = attributeMap.get("attribute[Server Unique Identifier]");
                // The stored Job's Server Unique Identifier leads back to the input Jobs of the
                // same model. A stored Job with no such group is ignored.
                List<PLMDOJobKeyAttributes> checkAgainstList = modelList.get(szInput);
                int checkAgainstCount = (null == checkAgainstList)?0:checkAgainstList.size();
                if(checkAgainstCount == 0)
                    continue; // no same input request is there

                String jobStatus = attributeMap.get("attribute[ENOJobStatus]");
                String jobTarget = attributeMap.get("attribute[ENOJobTarget]");               
                // A missing or non-numeric priority throws here. The outer catch then ends the
                // check for all remaining stored Jobs.
                Integer jobPriority = Integer.valueOf(attributeMap.get("attribute[ENOJobPriority]"));
                String jobOwner = attributeMap.get("owner");               
                String jbParams = attributeMap.get("attribute[ENOBatchInputParameters]");
                String jobSize = attributeMap.get("attribute[ENOJobDataSize]");

                String jType ;
                for(PLMDOJobKeyAttributes currentDOJob : checkAgainstList)
                {
                    jType = currentDOJob.getTarget();
                    // Only a status equal to SUBMITTED, ignoring case, passes; the null, empty and
                    // FAILED tests are all covered by the last test.
                    if(null == jobStatus || jobStatus.isEmpty() || jobStatus.equalsIgnoreCase(ENODOWebServiceConstants.ENOJobStatus.VAL_FAILED.toString()) || !jobStatus.equalsIgnoreCase(ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString()))
                    {
                        _log.debug("As status does not matches the expected value, marking status -- {} for id -- {} .", jobStatus, jobId);
                        continue;
                    }

                    // The stored target must equal the input Job's target, ignoring case, or this
                    // pair is not compared further.
                    if(null == jobTarget || jobTarget.isEmpty() || !jobTarget.equalsIgnoreCase(jType))
                    {
                        _log.debug("As status does not matches the expected value, marking status -- {} for id -- {} .", jobStatus, jobId);
                        continue;
                    }

            //Get the attr values of the existing DO Job
                    existingJobName = attributeMap.get("name");
                    _log.debug("Existing DO Job's --status -- {} ", jobStatus);
                    _log.debug("Existing DO Job's --target type -- {} ", jobTarget);
                    _log.debug("Existing DO Job's --name -- {} ", existingJobName);
                    _log.debug("Existing DO Job's --priority -- {} ", jobPriority);
                    _log.debug("Existing DO Job's --owner -- {} ", jobOwner);
                    _log.debug("Existing DO Job's --batchParams -- {} ", jbParams);


                    // Get the attr values of the current DO Job
                    Integer ipriority = currentDOJob.getJobPriority();
                    // Sizes are compared as strings, so "100" and "0100" count as different and
                    // trigger an update. A null value on either side throws.
                    String iJobSize		 = currentDOJob.getBOAttributeValue("fileSize");
                    Map<String, String> imapConverInputs = currentDOJob.getMapConversionInputs();

                    // The stored batch parameters are parsed into a map and compared with the
                    // Job's inputs using map equality. A mismatch means this stored Job is a
                    // different request.
                    Map<String, String> omapConverInputs = getConverterInputs(jbParams);
                    if(!omapConverInputs.equals(imapConverInputs)) // not the one that has to be compared.
                        continue;

                    // When sizes differ, the stored Job's ENOJobDataSize is overwritten in the
                    // database with the new size. If that update fails, the Job is marked failure
                    // and its existing name is blanked.
                    if (iJobSize.compareTo(jobSize) != 0) {
                        try
                        {
                            BusinessObject updateSize = new BusinessObject(jobId);
                            updateSize.setAttributeValue(context, "ENOJobDataSize", iJobSize);
                            _log.debug("size of DOJob -- {} successfully modified to new size -- {} ", jobId,
                                    iJobSize);
                            _log.debug("Setting status -- {} for id -- {} .",
                                    PLMDOJobKeyAttributes.JobCreateStatus.duplicateButSizeChanged, jobId);
                            currentDOJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.duplicateButSizeChanged);
                        }
                        catch (Exception ex) {
                            _log.debug("Exception occured while updating job Size -", ex);
                            currentDOJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.failure);
                            existingJobName = "";
                        }
                    }
                    else {
                        _log.debug("size of DOJob -- {} and new size -- {} -- are same thus skipping job creation ",
                                jobSize, iJobSize);
                        currentDOJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.duplicateButSameSize);
                    }

                    // The priority stage always runs after the size stage and overwrites the
                    // status set there, including failure. For example, a changed size with equal
                    // priority and the same owner ends as realDuplicate.
                    if (ipriority.equals(jobPriority)) { // if priority is same
                        _log.debug("Priority of DOJob -- {} and new priority -- {} -- are same. Thus skipping the job creation.",
                                jobId, ipriority);

                        // Equal priority splits on ownership: a stored Job owned by another user
                        // gives duplicateButUser, one owned by the context user gives
                        // realDuplicate.
                        if (!context.getUser().equalsIgnoreCase(jobOwner)) {
                            _log.debug("Setting status -- {} for id -- {} .",
                                    PLMDOJobKeyAttributes.JobCreateStatus.duplicateButUser, jobId);
                            currentDOJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.duplicateButUser);
                        }
                        else {
                            _log.debug("Setting status -- {} for id -- {} .",
                                    PLMDOJobKeyAttributes.JobCreateStatus.realDuplicate, jobId);
                            currentDOJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.realDuplicate);
                        }
                    } 
                    else if (ipriority > jobPriority) { // in case of higher priority, modify the
                                // priority of the existing job.
                        try
                        {
                            // A larger number counts as higher priority. For example, a new
                            // priority of 5 against a stored 3 rewrites the stored Job's
                            // ENOJobPriority to 5 and marks the input Job duplicateButPriority.
                            BusinessObject updatePriority = new BusinessObject(jobId);
                            updatePriority.setAttributeValue(context, "ENOJobPriority", ipriority.toString());
                            _log.debug(
                                    "Priority of DOJob -- {} successfully modified to new priority -- {} ", jobId,
                                    ipriority);
                            _log.debug("Setting status -- {} for id -- {} .",
                                    PLMDOJobKeyAttributes.JobCreateStatus.duplicateButPriority, jobId);
                            currentDOJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.duplicateButPriority);
                        }
                        catch (Exception ex) {
                            _log.debug("Exception occured while updating job priority -", ex);
                            currentDOJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.failure);
                            existingJobName = "";
                        }
                    }else { // the existing DO Job has the higher priority,
                                // thus skip the job creation for this
                        _log.debug("Priority of DOJob -- {} is greater than new priority thus skipping job creation -- {} ",
                                ipriority, jobPriority);
                        // The stored Job's priority is greater, so it is left alone and the input
                        // Job is marked duplicateButLowPriority.
                        currentDOJob.setJobCreateStatus(PLMDOJobKeyAttributes.JobCreateStatus.duplicateButLowPriority);
                    }
                    // Records which stored Job the input Job matched. The name is empty after a
                    // failed size or priority update.
                    currentDOJob.setExistingJobsName(existingJobName);                                                    
                } // end for loop of DO Job                                    
            }
        }
        catch (MatrixException e) {
            _log.error("Matrix Exception while check duplicacy of job in bulk mode:", e);
        }
        catch (Exception e) {
            _log.error("Exception while check duplicacy of job in bulk mode:", e);
        }
        _log.debug("Bulk mode AlreadyAPendingJobs exit ---");
    }

    /**
     * Flattens every object in the "convinputs" array into one map, with later keys overwriting
     * earlier ones. For example, [{"a":"1"},{"b":"2","a":"3"}] gives {a=3, b=2}. A null or empty
     * input, or one without "convinputs", gives an empty map. A parse error or non-string value is
     * logged, and the entries read up to that point are returned.
     */
    private Map<String,String> getConverterInputs(String iBatchParams) {
        _log.debug("getConverterInputs - iBatchParams={}",iBatchParams);
        Map<String,String> lmapConverters =new HashMap<>();
        if (iBatchParams !=null && !iBatchParams.isEmpty()) {
            try {
                JsonReader rdr = Json.createReader(new StringReader(iBatchParams));
                JsonObject inputParamsObj = rdr.readObject();
                if (inputParamsObj.containsKey("convinputs")) {
                    JsonArray converterinputs = inputParamsObj.getJsonArray("convinputs");
                    String key, valueString;

                    for (int i =0; i < converterinputs.size(); i ++) {
                        JsonObject singleEntry = converterinputs.getJsonObject(i); 
                        for (Iterator<String> iterator = singleEntry.keySet().iterator(); iterator.hasNext();) {
                            key = iterator.next();
                            valueString = singleEntry.getString(key);
                            lmapConverters.put(key, valueString);
                            _log.debug("keyValue : {}, valueString : {}", key, valueString); 
                        }
                    }
                }
            }catch (Exception e) {
                _log.debug("Exception in getConverterInputs",e);
            }
            _log.debug("DB Job Converter Parameters {}",lmapConverters);
            return lmapConverters;
        }
        return lmapConverters;
    }
}
