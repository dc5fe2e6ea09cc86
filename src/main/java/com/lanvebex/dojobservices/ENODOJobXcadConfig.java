package com.lanvebex.dojobservices;

/**
 * A configuration related with a DO Job. The configuration can be one of the Config of an multiconfig-xcad DO Job or an orphan declared configuration 
 */
public class ENODOJobXcadConfig
 {

   private String        _refPhysicalId; // physicalId of the reference
   private String        _refType;		// the type of the reference; Part or Drawing, etc.
   private String        _configName		= "";
   private short             _ItemInternalID;
   /**
    * -1 means no prerequisite item has been set.
    */
   private short             _PrereqItemInternalID	= -1;
   private boolean             _createCase		= false;
   private String        _repPhysicalId  = "";		// the physicalId of the Rep
   private String        _repType        = "";		// the type of the Rep.


   /**
    * Building a Config object from a plain reference
    * 
    * @param iRefId : reference physicalID
    * @param iRefType : the type of the reference
    * 
    */
   public ENODOJobXcadConfig(String iRefId, String iRefType) {
      // Uses an empty configuration name and item internal id 0.
      this(iRefId, iRefType, "");
   }

   public ENODOJobXcadConfig(String iRefId, String iRefType, String iConfigurationName ) {
     this(iRefId, iRefType, iConfigurationName, (short)0);
   }

   /**
    * Building a Config object from a plain reference and configuration name
    * 
    * @param iRefId : reference physicalID
    * @param iRefType : the type of the reference
    * @param iConfigurationName : the configuation name
    * @param ItemInternalID : the internal ID of the Item
    * 
    */
   public ENODOJobXcadConfig(String iRefId, String iRefType, String iConfigurationName, short ItemInternalID) {
      _refPhysicalId = iRefId;
      _refType = iRefType;
      _configName = iConfigurationName;
      _ItemInternalID = ItemInternalID;
      _repPhysicalId="";
      _repType="";
   }


   public final String getRefPhysicalId() {
      return _refPhysicalId;
   }

   public final String getConfigName() {
      return _configName;
   }
   
   public final void setConfigName(String cName) {
      _configName = cName;
   }
   
   public short getItemInternalID() {
      return _ItemInternalID;
   }

   public void setItemInternalID(short iItemInternalID) {
      _ItemInternalID = iItemInternalID;
   }
   public short getprereqItemInternalID() {
       return _PrereqItemInternalID;
    }

    public void setprereqItemInternalID(short iItemInternalID) {
      _PrereqItemInternalID = iItemInternalID;
    }
    public boolean isCreateCase() {
       return _createCase;
    }
    

    public void setCreateCase(boolean createFlag) {
      _createCase = createFlag;
    }
    public final String getRepPhysicalId() {
       return _repPhysicalId;
    }

    public final void setRepPhysicalId(String iRepPhysicalId) {
       _repPhysicalId = iRepPhysicalId;
    }
    public final String getRepType() {
       return _repType;
    }

    public final void setRepType(String repType) {
       _repType = repType;
    }
    public final String getRefType() {
       return _refType;
    }

    public final void setRefType(String iRepType) {
       _refType = iRepType;
    }
    
}
