package com.lanvebex.dojobservices;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class containing every informations on a DX job.
 */

public class DOJobInfo {

    /**
     * Status of a DX job.
     */
    private String status;

    /**
     * Start time when the job started running.
     */
    private String startTime;

    /**
     * End time when the job completed.
     */
    private String endTime;

    /**
     * Job target type.
     */
    private String targetType;

    /**
     * Job name.
     */
    private String jobName;
    
    /**
     * Converter options attributes.
     */
    private Map<String, String> converterAttrs;
    
    /**
     * Job Object Id.
     */
    private String objectId;
    
    /**
     * Job physical id.
     */
    private String physicalId;
    
    /**
     * Job Rule Id
     */
    private String ruleId = "";
    
    /**
     * Job Site Id
     */
    private String siteId = "";
    
    /**
     * Job Priority
     */
    private String priority = "";
    
    /**
     * Job outputStreamId
     */
    private String outputStreamId = "";
    
    /**
     * Job converter
     */
    private String converter= "";
    
    /**
     * Job repSize
     */
    private int repSize= -1;
    
    /**
     * Job force update
     */
    private boolean forceUpdate= false;

    /**
     * Constructor.
     * 
     * @param status job status
     * @param targetType job target type
     * @param jobName job name
     */
    public DOJobInfo(String status, String targetType, String jobName) {
        this.status = status;
        this.targetType = targetType;
        this.jobName = jobName;

        // Starts empty and is filled only through addConverterAttr; an attribute name added twice
        // keeps the last value.
        converterAttrs = new HashMap<>(16);
    }

    /**
     * Setter for the job status.
     * 
     * @param status the status to set.
     */
	public void setStatus(String status) {
		this.status = status;
	}

    /**
     * Add converter attribute name and value.
     * 
     * @param name the attribute name.
     * @param options the attribute value.
     * 
     * @return the previous value associated with the name, or null if there was no mapping for the name.
     */
    public String addConverterAttr(String name, String options) {
        // A null name or value is accepted here; the previous value is returned so a caller can
        // spot an overwritten name.
        return converterAttrs.put(name, options);
    }   

    /**
     * Get converter attribute value associated with the name.
     * 
     * @param name the attribute name
     * 
     * @return converter option
     */
    public String getConverterAttrValue(String name) {
        // Returns null both for an unknown name and for a name stored with a null value.
        return converterAttrs.get(name);
    }

    /**
     * Get the number of converter options attributes.
     * 
     * @return the number of converter options attributes.
     */
    public int getNbConverterAttr() {
        return converterAttrs.size();
    }

    /**
     * Get all the converter attribute names.
     * 
     * @return a set of String which are the converter attribute names.
     */
    public Set<String> getConverterAttrsNameSet() {
            // This is a live view of the map: removing from the set removes the attribute, and
            // later adds show up in it.
            return converterAttrs.keySet();
    }

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStatus() {
		return status;
	}

	public String getTargetType() {
		return targetType;
	}

	public String getJobName() {
		return jobName;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getPhysicalId() {
		return physicalId;
	}

	public void setPhysicalId(String physicalId) {
		this.physicalId = physicalId;
	}
	
	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getAlias() {
		// The alias is the outputStreamId field, so getAlias and setAlias read and write the same
		// value under another name.
		return this.outputStreamId;
	}

	public void setAlias(String pOutputStreamId) {
		this.outputStreamId = pOutputStreamId;
	}

	public String getConverter() {
		return this.converter;
	}

	public void setConverter(String pConverter) {
		this.converter = pConverter;
	}

	public int getRepSize() {
		// Stays -1 when no data size was set, so -1 means unknown rather than empty.
		return repSize;
	}

	public void setRepSize(int pRepSize) {
		this.repSize = pRepSize;
	}
	
	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean pForceUpdate) {
		this.forceUpdate = pForceUpdate;
	}
	
	@Override
	public String toString(){
		// The attribute pairs are printed in HashMap order, so two equal jobs may print their
		// attributes in a different order.
		StringBuffer sb = new StringBuffer(512);
		sb.append("DOJobInfo [status=").append(status).append( ", startTime=" ).append(
				  startTime ).append( ", endTime=" ).append( endTime ).append( ", targetType=" ).append( targetType ).append(
				  ", jobName=" ).append( jobName ).append( ", siteId=" );
		sb.append(getSiteId() ).append( ", ruleId=" ).append( getRuleId() ).append( ", priority=" ).append(
		getPriority() )
		.append( ", converter=" ).append( getConverter() ).append( ", repSize=" ).append( getRepSize()).append( ", forceUpdate=" ).append( isForceUpdate()).append( ", lstConverterAttr=" );
		
		// Each pair ends with a space, so the text before the closing bracket has a trailing space
		// whenever any attribute exists.
		for (Map.Entry<String, String> entry : this.converterAttrs.entrySet()) {
			sb.append("(name:").append(entry.getKey()).append(", value:").append(entry.getValue()).append(") ");
		}
		
		sb.append( "]" );

		return sb.toString();
		
	}
	 
    
}
