package com.lanvebex.dojobservices;

import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.dojobservices.ENODOWebServiceConstants.ENOJobStatus;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to create and collect DXs job informations from the back-end.
 *
 */

public class ENODOJobInfoServices {
	
    //////////////////////////////////////////////////////////////////////////////
    ///  F I E L D S
    //////////////////////////////////////////////////////////////////////////////
   	protected static final Logger _log = LoggerFactory.getLogger( ENODOJobInfoServices.class );

    /**
     * Context passed to every resources called by this class.
     */
    protected Context _Context; 

    /**
     * Holds the jobs informations.
     */
    private Map<String, List<DOJobInfo>> jobInfoMap;
    
    /**
     * Check if user was pushed.
     */
    private boolean _IsUserPushed = false;
    

    //////////////////////////////////////////////////////////////////////////////
    ///  C O N S T R U C T O R S
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Save and store the context.
     *  
     * @param context context passed to every resources called by this class.
     */
    public ENODOJobInfoServices(Context context) 
    {
        _Context = context;
    }
    
    
    //////////////////////////////////////////////////////////////////////////////
    ///  M E T H O D S
    //////////////////////////////////////////////////////////////////////////////
    
	/**
	 * Returns back the DO Jobs Informations from the service DO id.
	 * 
	 * @param physicalIdAL
	 * 			physical of the services DOs.
	 * 
	 * @return Map Containing all the DOs jobs sorted by IDs (all statuses)
	 */
	public Map<String, List<DOJobInfo>>  getJobsInfoFromPhysicalId(List<String> physicalIdAL ) 
	{
		// An empty filter list means no status filter; the capacity of the list has no effect on
		// the result.
		return getJobsInfoFromPhysicalId(physicalIdAL, new ArrayList<ENOJobStatus>(physicalIdAL.size()));
	}

	/**
	 * Returns back the DO Jobs Informations from the service DO id.
	 * 
	 * @param physicalIdAL physical of the services DOs.
	 * 
	 * @param jobStatusFilter Job status filter
	 * 
	 * @return Map Containing all the DOs jobs sorted by IDs
	 */
	public Map<String, List<DOJobInfo>>  getJobsInfoFromPhysicalId(List<String> physicalIdAL, List<ENOJobStatus> jobStatusFilter) {
		
		final int nbOfIds = physicalIdAL.size();
		
		_log.debug(" getJobsInfoFromPhysicalId - entering with {} ids", nbOfIds);
		
		// The map is replaced on every call, so a result returned earlier is not changed by a
		// later call on the same instance.
		jobInfoMap= new HashMap<>(nbOfIds);
		
		try {
			String jsonResponse = this.RunMqlCommandGetJobsInfoFromPhysicalId( physicalIdAL, jobStatusFilter);
			
			_log.debug("jsonResponse: {}", jsonResponse);
			//Parse the mql response
			if(!jsonResponse.equals("")) {
				// A nonzero flag means the top-level array could not be read; jobs parsed before a
				// failure still stay in the map.
				int mqlErrorFlag = this.parseJsonMqlResponse(jsonResponse);
				if(mqlErrorFlag != 0){
					_log.error("ERROR: JsonException - Can not read JSON Input Stream");
				}
			}

		} catch (MatrixException e) {
			// MQL failures are only logged, so callers get an empty or partial map rather than an
			// exception.
			_log.error(" Error occured - getting jobs from physical IDs ", e);
		}

		return jobInfoMap;
	}
	
	
	/**
	 * Build the MQL where clause
	 * 
	 * @param physicalIdAL
	 * @param jobStatusFilter
	 * @return StringBuffer
	 */
	private StringBuffer BuildMqlWhereClause(List<String> physicalIdAL, List<ENOJobStatus> jobStatusFilter) 
	{
		_log.debug(" BuildMqlWhereClause - entering with {} physicalIds and {} JobStatus", physicalIdAL.size(), jobStatusFilter.size());
		//physical ids are enclosed in a quoted matchlist and cannot contain the quote character
		List<String> lstPhysicalIds = new ArrayList<>(physicalIdAL.size());
		for(String physicalId : physicalIdAL) {
			// A quote would close the quoted matchlist early, so such ids are dropped rather than
			// escaped; null ids are dropped too.
			if(physicalId == null || physicalId.indexOf('\'') >= 0) {
				_log.error("ERROR: invalid physical id skipped");
				continue;
			}
			lstPhysicalIds.add(physicalId);
		}
		//String for query
		StringBuffer query = new StringBuffer();
		query.append( "(" );
		query.append( "attribute[" ).append( "Server Unique Identifier" ).append( "]" );
		query.append( " matchlist ");
		// With every id dropped the matchlist is empty, and the query then matches no id value.
		query.append( "'" ).append( String.join(" ", lstPhysicalIds) ).append( "'" );
		query.append( " " );
		query.append( "'" ).append( " " );
		query.append( "'" );
		
		//Job status names are added to the query as a second matchlist
		if(jobStatusFilter.size()>0) {
			List<String> lstjobStatusNames = new ArrayList<>(8);
			for(ENOJobStatus jobStatus : jobStatusFilter) {
				lstjobStatusNames.add(jobStatus.toString());
			}
			query.append( " && attribute[ENOJobStatus] matchlist '" ).append( String.join(" ", lstjobStatusNames) ).append( "' ' '" );
		}
		query.append( ")" );

		_log.debug(" BuildMqlWhereClause - exiting");
		return query;
	}

	/**
	 * Build the MQL Command
	 * 
	 * @param listPhysicalId
	 * @return StringBuffer
	 */
	private StringBuffer BuildMqlCommandFromPhysicalId(List<String> listPhysicalId, List<ENOJobStatus> jobStatusFilter)
	{
		_log.debug(" BuildMqlCommandGetAllJobs  - entering");
		
		StringBuffer mqlbuffer = new StringBuffer( "temp query bus " );
		
		ENODOCommon enoDOCommon = new ENODOCommon(_Context);
 		
		//DXs job signature
		mqlbuffer.append( "ENODerivedOutputJob" );
		mqlbuffer.append( " " );
		mqlbuffer.append( "*" );
		mqlbuffer.append( " " );
		mqlbuffer.append( "*" );
		mqlbuffer.append( " " );
		mqlbuffer.append( "vault" );
		mqlbuffer.append( " " );
		
		//vault
		mqlbuffer.append( "'" ).append( enoDOCommon.getVaultName()).append( "'" );
		mqlbuffer.append( " " );
		
		//where clause is passed as the first command argument
		mqlbuffer.append( " where " ).append( "$1" );
		mqlbuffer.append( " " );

		// Jobs come back oldest first, and this order is the order of each list in the result map.
		mqlbuffer.append("orderby ").append("originated").append(" ");
		
		mqlbuffer.append( BuildMqlSelectClause() );
		mqlbuffer.append( " " );
		mqlbuffer.append(" dump ").append("json").append(";");
			
		_log.debug(" BuildMqlCommandGetAllJobs - exiting");
		return mqlbuffer;
	}

	/**
	 * Construct the MQL attribute list
	 * 
	 * @return StringBuffer the MQL attribute list 
	 */
	private StringBuffer BuildMqlSelectClause() {

		_log.debug(" BuildMqlSelectClause - entering");
		StringBuffer query = new StringBuffer( " select " );

		query.append( "name" );
		query.append( " " );

		query.append("physicalid");
		
		// Each selected name here must match a key read in parseJsonMqlResponse, or getString
		// fails on a missing key.
		query.append(" ").append("id");

		query.append( " " ).append( "state" ).append( "[" ); //state[RUNNING].start
		query.append( ENOJobStatus.VAL_RUNNING ).append( "]" );
		query.append( "." ).append("start");
		
		//state[COMPLETED].start
		query.append( " " ).append( "state" ).append( "[" );
		query.append( ENOJobStatus.VAL_COMPLETED ).append( "]" );
		query.append( "." ).append("start");
		
		//Attribut ENOJobTarget
		query.append( " " ).append( "attribute[ENOJobTarget]" );

		//Attribut ENOJobStatus
		query.append( " " ).append( "attribute[ENOJobStatus]" );
		
		//Attribut ENOBatchInputParameters
		query.append( " " ).append( "attribute[" ).append( "ENOBatchInputParameters" ).append( "]" );
		
		//Attribut Server Unique Identifier
		query.append( " " ).append( "attribute[Server Unique Identifier]" );
		
		//Attribut Site Id
		query.append( " " ).append( "attribute[ENOJobSiteID]" );
		
		//Attribut Rule Id
		query.append( " " ).append( "attribute[ENOBeforeExecuteAction]" );
		
		//Attribut Priority
		query.append( " " ).append( "attribute[ENOJobPriority]" );
		
		//Attribut DataSize
		query.append( " " ).append( "attribute[ENOJobDataSize]" );
		
		//Attribut ForceUpdate
		query.append( " " ).append( "attribute[ENOJobForceUpdate]" );
		
		
		_log.debug(" BuildMqlSelectClause - exiting {}",query);
		return query;
	}

	/**
	 * Runs the MQL command
	 * 
	 * @param physicalIdAL of the DO
	 *
	 * @return String Value of the MQL Result
	 */
	private String RunMqlCommandGetJobsInfoFromPhysicalId(List<String> physicalIdAL, List<ENOJobStatus> jobStatusFilter) throws MatrixException {
    	
		_log.debug(" RunMqlCommandGetAllJobs - entering");
		
		String mqlReponse="";

		MQLCommand mqlCommand = new MQLCommand();

		//init Mql command
		mqlCommand.open( _Context );
		// Both builders get the same lists, so ids dropped from the where clause never affect the
		// command text.
		String query = BuildMqlCommandFromPhysicalId( physicalIdAL, jobStatusFilter).toString();
		String whereClause = BuildMqlWhereClause( physicalIdAL, jobStatusFilter ).toString();

		// A failed command leaves the response empty, and the caller then skips parsing and
		// returns an empty map.
		try {
			if( mqlCommand.executeCommand( _Context, query, whereClause) )
			{
				mqlReponse = mqlCommand.getResult();
			}
		} finally {
			//close Mql command, also when the command throws
			mqlCommand.close( _Context );
		}
		
		_log.debug(" RunMqlCommandGetAllJobs - exiting");
		return mqlReponse;
	}

	/**
	 * Parse MQL response
	 * 
	 * @param response
	 * @return int for mql error Flag
	 */
	private int parseJsonMqlResponse(String response) throws JsonException, IllegalStateException, MatrixException {
		
		_log.debug("Start reading Json mql response - entering");
		int mqlErrorFlag = -1;

		//get the json to object
		JsonReader jsonReader = Json.createReader( new StringReader(response) );

		if( jsonReader==null )
		{
			return 1;
		}

		try {
			// A response that is not a JSON array throws here and is logged; the flag then stays
			// -1.
			JsonArray ja = jsonReader.readArray();
			int nbTotalJobs = ja.size();
			
			_log.debug("The number of jobs is: {}" , nbTotalJobs);
			
			mqlErrorFlag = 0;
			
			for( int i = 0 ; i < nbTotalJobs ; i++ )
			{
				//liste contains the targetType of the job
				List<String> listInfosJob = new ArrayList<>();

				//Get JSON Job object
				JsonObject joTotal = ja.getJsonObject( i );
				_log.debug("JSon JOB object {}", joTotal);
				//Check if Json object is correct
				if( joTotal.getValueType() == JsonValue.ValueType.OBJECT )
				{
					//get the name informations
					String name = joTotal.getString( "name" );

					//Get the select Data
					JsonObject jo = joTotal.getJsonObject( "selectdata" );
					if( jo.getValueType() == JsonValue.ValueType.OBJECT )
					{
						// getString throws when a key is missing or not a string, which stops
						// parsing of all the jobs that follow.
						String physicalid = jo.getString( "physicalid" );
						String id         = jo.getString( "id" );				
						String targetType = jo.getString( "attribute[ENOJobTarget]" );
						String previousTargetType = targetType;
						
						if(!listInfosJob.isEmpty()) {
							if ( listInfosJob.contains( previousTargetType ) ) {
								continue;
							}	

							previousTargetType=targetType;
							listInfosJob.add( previousTargetType );
						}

						String status = jo.getString( "attribute[ENOJobStatus]" );
						String startTime = jo.getString( "state["+ENOJobStatus.VAL_RUNNING+"].start" );
						String endTime = jo.getString( "state["+ENOJobStatus.VAL_COMPLETED+"].start" );
						String batchInputParameters = jo.getString( "attribute[ENOBatchInputParameters]" );
						String uniqueServerID = jo.getString( "attribute[Server Unique Identifier]" );
						
						//get the physical Id
						_log.debug("DOJob physical ID : {} - objectID : {}", physicalid, id );
						
						String usage = "";
						// ENOJobUsage is not in the select clause, so usage stays empty unless the
						// response happens to hold that key.
						if (jo.containsKey("attribute[ENOJobUsage]")) {
							usage = jo.getString( "attribute[ENOJobUsage]" );
						}
						String ruleId = "";
						if (jo.containsKey("attribute[ENOBeforeExecuteAction]")) {
							ruleId = jo.getString( "attribute[ENOBeforeExecuteAction]" );
						}
						String siteId = "";
						if (jo.containsKey("attribute[ENOJobSiteID]")) {
							siteId = jo.getString( "attribute[ENOJobSiteID]" );
						}
						String priority = "";
						if (jo.containsKey("attribute[ENOJobPriority]")) {
							priority = jo.getString( "attribute[ENOJobPriority]" );
						}
						
						_log.debug("---usage:{}, ruleId:{}, siteId:{}, priority:{} ", usage, ruleId, siteId, priority );
						
						int repSize = -1;
						if (jo.containsKey("attribute[ENOJobDataSize]")) {
							// A non-numeric or empty data size throws NumberFormatException, which
							// is not caught here and leaves getJobsInfoFromPhysicalId.
							repSize = Integer.parseInt(jo.getString( "attribute[ENOJobDataSize]" ));
							_log.debug("RepSize={}", repSize);
						} 
						boolean forceUpdate = false;
						if (jo.containsKey("attribute[ENOJobForceUpdate]")) {
							String strForceUpdate= jo.getString( "attribute[ENOJobForceUpdate]" );
							// Any value other than true, in any letter case, counts as false.
							if ("true".equalsIgnoreCase(strForceUpdate)) {
								forceUpdate = true;
							}
							_log.debug("forceUpdate={}", forceUpdate);
						}
						
						DOJobInfo job = new DOJobInfo(status, targetType, name);
						job.setStartTime(startTime);
						job.setEndTime(endTime);
						job.setObjectId(id);
						job.setPhysicalId(physicalid);
						job.setRuleId(ruleId);
						job.setSiteId(siteId);
						job.setPriority(priority);
						job.setRepSize(repSize);
						job.setForceUpdate(forceUpdate);
						
						if( !batchInputParameters.equals("") )
						{
							// A parameters string that is not a JSON object throws a
							// JsonException, and the outer catch then stops all parsing.
							JsonObject bpi =  Json.createReader(new StringReader( batchInputParameters )).readObject();
							if( bpi != null )
							{
								//Add converters options attributes (converter's name and converter's options attributes)
								if (bpi.containsKey("outputStreamId")) {
									job.setAlias(bpi.getString("outputStreamId"));
								}

								JsonArray ca =  bpi.getJsonArray( "convinputs" );
								if(null!=ca) {
									final int caSize=ca.size();
									if(caSize != 0 ){
										for(int j=0; j < caSize; j++) {
											JsonObject converterAttrs = ca.getJsonObject(j);
											// Every convinputs object adds into one map, so a name
											// repeated in a later object overwrites the earlier
											// value.
											converterAttrs.keySet().forEach((attrName) -> {
												job.addConverterAttr(attrName, converterAttrs.getString(attrName));
											});
										}
									}
								}
							}

						}
						//Add the infos to the AdList
						List<DOJobInfo> jobInfoList = null;
						// Jobs are grouped by their Server Unique Identifier value, which is the
						// physical id passed in by the caller.
						if( (jobInfoList = jobInfoMap.get(uniqueServerID) ) == null )
						{
							jobInfoList = new ArrayList<>();
							jobInfoMap.put(uniqueServerID, jobInfoList);
						}

						jobInfoList.add( job );
					}
				}
			}
		} catch (JsonException e) {
			_log.error(" ERROR: JsonException : Can not read JSON Input Stream ", e);
		} catch (IllegalStateException e) {
			_log.error(" ERROR: IllegalStateException : Can not read JSON Input Stream ", e);
		}

		_log.debug("End reading Json mql response");
		return mqlErrorFlag;
	}
	

	/**
	 * Selects the good job from a job list.
	 * 
	 * @param jobInfoList DOJobInfo list.
	 * @param doTargetType The targetType of the Job to search.
	 * 
	 * @return DOJobInfo
	 * 
	 */
	private DOJobInfo selectMainDOJob(List<DOJobInfo> jobInfoList, String doTargetType) 
	{
		DOJobInfo goodJob = null;
		final int jobListSize = jobInfoList.size();
		List<DOJobInfo> submittedJobs = new ArrayList<>(jobListSize);
		List<DOJobInfo> finishedJobs  = new ArrayList<>(jobListSize);

		for (DOJobInfo job : jobInfoList ) 
		{
				
			//Skip jobs with another target type
			if(!job.getTargetType().equals( doTargetType ))
			{
				continue;
			}
			
			String status = job.getStatus();

			if( ENOJobStatus.VAL_SUBMITTED.label.equals(status) )
			{
				submittedJobs.add( job );
			}

			else if( ENOJobStatus.VAL_RUNNING.label.equals(status) )
			{
				// When several jobs are running, the last one in the list wins, which is the most
				// recently originated.
				goodJob = job;
			}

			else if( ENOJobStatus.VAL_SUCCEEDED.label.equals(status) || ENOJobStatus.VAL_FAILED.label.equals(status) )
			{
				// Finished jobs are the last resort, when no job is running or submitted.
				finishedJobs.add( job );
			}
		}

		// no running job: fall back to the first submitted one
		if( goodJob==null && !submittedJobs.isEmpty() )
		{
			// The first submitted job is the oldest one, since the lists are ordered by
			// origination.
			goodJob = submittedJobs.get(0);
		}

		// no running or submitted job: fall back to the most recent finished one
		if( goodJob==null && !finishedJobs.isEmpty() )
		{
			goodJob = finishedJobs.get(finishedJobs.size() - 1);
		}

		_log.debug("The Good Job = {}" , (goodJob==null ? "": goodJob.toString()) );
		
		return goodJob;
	}	
    
    /**
     * Gets the DOJobInfo (status, reason) associated with the specified physical id of a derivative DO and target type.
     * 
     * @param targetType derivative type
     * @param inpPhysicalIds list of physical ids of the derivative objects
     * 
     * @return the generic HashMap structure, which associates, for every provided physicalId, the DO job information. 
     *  
     */
	public Map<String, DOJobInfo> getDOJobStatus(String targetType, List<String> inpPhysicalIds) throws Exception {

	    final int nbOfIds = inpPhysicalIds.size();

	    //hashmap which given for every physical id, associates the main DOjob information
	    Map<String, DOJobInfo> mainJobInfoMap = new HashMap<>(nbOfIds);
	    
        //hashMap which  given for every physical id, associates all the DOjobs informations
	    Map<String, List<DOJobInfo>> jobsInfo = getJobsInfoFromPhysicalId(inpPhysicalIds);
	        
	    for( Map.Entry<String, List<DOJobInfo>> entry : jobsInfo.entrySet() )
		{
	        DOJobInfo selectedJob = selectMainDOJob(entry.getValue(), targetType);
	        
	        // Ids with no job are missing from the map, and ids whose jobs match no target type
	        // map to null.
	        mainJobInfoMap.put(entry.getKey(), selectedJob);
	    }

	    return mainJobInfoMap;
	}
	
	 public int PushUserAgent() 
	 {
		 	_log.debug(" PushUserAgent - entering");
	        try {
	        	// Returns 0 on success and 1 on failure; the flag is set only after a push
	        	// succeeds.
	        	ContextUtil.pushContext(_Context);
	        	_IsUserPushed=true;
	        } 
	        catch (FrameworkException e) {
	            _log.error("ERROR: failed to push context", e); 
	            return 1;
	        	
	        }
	        
	        _log.debug(" PushUserAgent - exiting");
	        
	        return 0;
	 }
	
	 public int PopUserAgent() { 
		 
		 _log.debug(" PopUserAgent - entering");
		 
	     try {
	    	 
	    	 // Pops only after a successful push through this instance, so calling this twice pops
	    	 // just once.
	    	 if(_IsUserPushed) {
	    		ContextUtil.popContext(_Context);
	    		_IsUserPushed=false;
	    	 }
	     } 
	     catch (FrameworkException e) {
			 _log.error("ERROR: failed to pop context", e); 
	    	 return 1;
	     }
	     
	     _log.debug(" PopUserAgent - exiting");
	     
		 return 0;
	 }

}
