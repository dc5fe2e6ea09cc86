/*
 * Holds the shared string values the job service code reads: attribute names on job objects,
 * parameter and result keys, format and category names, and fixed values such as the job type and
 * revision. Several attribute names come in pairs, a plain name and the same name wrapped as
 * attribute[...], and each pair must change together. The nested enum maps status constants to
 * labels, and two immutable sets list categories allowed for particular conversions. All members
 * are static and read-only, so there is no shared state or call order.
 */
package com.lanvebex.dojobservices;

import java.util.Set;

/**
 * Utility class for constants
 */
@Deprecated
public class ENODOWebServiceConstants {

    /**
     * As a short, any value above 32767 will not compile without a cast. Being a constant
     * expression, it is inlined into callers, which only see a new value once they are recompiled.
     */
    public static final short PAGE_SIZE_FOR_ITER = 6000; // Max number of objects to be read in a page

    public static final String TYPE_BACKGROUND_JOB = "ENODerivedOutputJob";
    /**
     * The revision is the string "1", not a number, so compare it with equals rather than parsing
     * it.
     */
    public static final String JOB_REV = "1";

    // Attributes
    public static final String ATT_SERVER_UNIQUE_ID = "Server Unique Identifier";
    /**
     * The text inside the brackets must match ATT_SERVER_UNIQUE_ID exactly, so rename both
     * together. The same holds for every _FULL constant below.
     */
    public static final String ATT_SERVER_UNIQUE_ID_FULL = "attribute[Server Unique Identifier]";
    public static final String ATT_COMPLETION_STATUS = "Completion Status";
    public static final String ATT_START_DATE = "Start Date";
    public static final String ATT_PROGRESS_PERCENT = "Progress Percent";
    public static final String ATT_ERROR_MESSAGE = "Error Message";
    public static final String ATT_STATE = "state";
    public static final String CURRENT = "current";
    public static final String PHYSICALID = "physicalid";
    /**
     * OBJECTID and ID further down both hold "id", so either constant names the same key.
     */
    public static final String OBJECTID = "id";
    public static final String ORIGINATED = "originated";
    public static final String OWNER = "owner";
    public static final String TITLE = "Title";
    public static final String NAME = "name";
    public static final String START = "start";

    /**
     * name() still gives the constant name, for example VAL_RUNNING, while toString() gives the
     * label, "Running".
     */
    public enum ENOJobStatus {
        VAL_CREATED("Created"),
        VAL_SUBMITTED("Submitted"),
        VAL_RUNNING("Running"),
        VAL_COMPLETED("Completed"),
        VAL_SUCCEEDED("Succeeded"),
        VAL_FAILED("Failed"),
        VAL_NONE("None");
        /**
         * Public and final, so callers read it directly but cannot reassign it. The seven labels
         * are all distinct.
         */
        public final String label;

        private ENOJobStatus(String label) {
            this.label = label;
        }

        /**
         * With this override, string concatenation and String.valueOf yield the label, so
         * VAL_SUCCEEDED prints "Succeeded". Enum.valueOf still needs the constant name, so
         * valueOf("Succeeded") throws IllegalArgumentException.
         */
        @Override
        public String toString() {
            return this.label;
        }
    }

    public static final String ATT_JOB_STATUS = "ENOJobStatus";
    public static final String ATT_JOB_STATUS_FULL = "attribute[ENOJobStatus]";
    public static final String ATT_JOB_START_TIME = "ENOJobStartTime";
    public static final String ATT_BATCH_PARAMS = "ENOBatchInputParameters";
    public static final String ATT_JOB_SOURCE = "ENOJobSource";
    public static final String ATT_JOB_TARGET = "ENOJobTarget";
    public static final String ATT_JOB_USAGE = "ENOJobUsage";
    public static final String ATT_JOB_USAGE_FULL = "attribute[ENOJobUsage]";
    public static final String ATT_JOB_FAMILY = "ENOJobFamily";
    public static final String ATT_BEFOREEXECUTE_ACTION = "ENOBeforeExecuteAction";
    public static final String ATT_BEFOREEXECUTE_ACTION_FULL = "attribute[ENOBeforeExecuteAction]";
    public static final String ATT_AFTEREXECUTE_ACTION = "ENOAfterExecuteAction";
    public static final String ATT_JOB_PRIORITY = "ENOJobPriority";
    public static final String ATT_JOB_PRIORITY_FULL = "attribute[ENOJobPriority]";
    /**
     * jobPriority is a separate attribute from ENOJobPriority above, and it has its own plain and
     * wrapped forms.
     */
    public static final String ATT_DOJOB_PRIORITY = "jobPriority";
    public static final String ATT_DOJOB_PRIORITY_FULL = "attribute[jobPriority]";
    public static final String ATT_JOB_EXECUTOR = "ENOJobExecutor";
    public static final String ATT_JOB_TRANSACTIONID = "ENOJobTransactionId";
    public static final String ATT_JOB_SITEID = "ENOJobSiteID";
    public static final String ATT_JOB_SITEID_FULL = "attribute[ENOJobSiteID]";
    public static final String ATT_JOB_CATEGORY = "ENOJobCategory";

    // Method Parameters
    public static final String DOJOBS = "DoJobs";
    public static final String JOB_NAME = "job_name";
    public static final String JOB_PHYSICALID = "job_physicalid";
    public static final String MODEL_IDENTIFIER = "model_identifier";
    public static final String SOURCE = "source";
    public static final String TARGET = "target";
    public static final String USAGE = "usage";
    public static final String RULEID = "ruleId";
    public static final String JOB_TITLE = "title";
    public static final String BATCH_PARAMETERS = "batch_parameters";
    /**
     * Unlike ATT_AFTEREXECUTE_ACTION, which names the attribute, this is the camel-case parameter
     * key afterExecuteAction.
     */
    public static final String ENO_AfterExecute_Action = "afterExecuteAction";
    public static final String VERSION = "version";
    public static final String CONVINPUTS = "convinputs";
    public static final String INPUTS = "inputs";

    public static final String COMPLETION_STATUS = "completion_status";
    public static final String MESSAGE = "message";
    public static final String LOG = "log";
    public static final String TYPE = "type";
    public static final String ID = "id";
    public static final String STATUS = "status";
    /**
     * This is a message text, unlike the key names around it.
     */
    public static final String NO_JOB = "No job available";
    public static final String UPDATED = "updated";
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";
    public static final String JOBCOUNT = "countOfJobs";
    public static final String CONVERTER = "converter";
    public static final String CATEGORY = "category";

    public static final String REFERENCEDOBJECTS = "referencedObjects";
    public static final String XCADModelRepReference = "XCADModelRepReference";
    public static final String XCADModelReference = "XCADModelReference";

    // Name Prefix
    static final String NAME_PREFIX = "DOJob_";

    // Usage
    public static final String EXACTGEOMETRY = "ExactGeometry";
    // Conversion Formats
    public static final String STEP = "STEP";
    /**
     * The format strings are case-sensitive as written. CATPart mixes cases, while SOLIDWORKS and
     * CATIAV5 are upper case, which lets them sit in the upper-case category set below.
     */
    public static final String PDF = "PDF";
    public static final String ACIS = "ACIS";
    public static final String SLDPRT = "SLDPRT";
    public static final String CATPART = "CATPart";
    public static final String SOLIDWORKS = "SOLIDWORKS";
    public static final String CATIAV5 = "CATIAV5";

    // Categories
    public static final String POSTPROCESSINGBATCH = "PostProcessingBatch";
    /**
     * Both sets below come from Set.of. Calling add or remove throws
     * UnsupportedOperationException, and contains(null) throws NullPointerException, so callers
     * must pass a non-null, already upper-cased category.
     */
    public static final String APPDATAPOSTPROCESSING = "ApplicativeDataPostProcessing";
    // Categories (upper case) whose STEP inputs may be converted
    public static final Set<String> ECADSupportingSTEPConversion2Linkable = Set.of("ECAD");
    // Categories (upper case) whose ExactGeometry may be made by a partner converter
    public static final Set<String> CADSupportingPartnerConversion2Linkable = Set.of(SOLIDWORKS, CATIAV5);

    //CheatCode ConversionAdmin
    public static final String CheatCodeFORCEConversionAdmin  = "ConversionAdmin";
    public static final String CheatCodeNOConversionAdmin = "UnplugConversionAdmin";
    public static final String FakeJobForConversionAdmin    = "ConversionAdminJob";
    public static final String SOURCEFORMAT    = "sourceFormat";
    public static final String FORMATDEF       = "formatDefinition";
    public static final String FORMATDEFPARAMS = "params";
    public static final String FORMATDEFKEY    = "key";
    public static final String STREAMID        = "streamId";
    public static final String AUTHORING       = "authoring";
    public static final String FILEORIGIN      = "V_CADFileOrigin";
    public static final String FORMATDEFVALUE  = "value";
    public static final String SOURCEOBJECT    = "sourceObject";
    public static final String RELATIVEPATH    = "relativePath";
    public static final String SOURCEPATH      = "3DSpace";
    public static final String TARGETFORMAT    = "targetFormat";
    public static final String LINKABLE        = "linkable";

    public static final String GENERATEVISU            = "GenerateVisu";
    /**
     * YES is upper case, so an exact equals check rejects "Yes" or "yes".
     */
    public static final String YES                     = "YES";

    public static final String FixedAccuracy1 = "3DFixedAccuracy";
    public static final String FixedAccuracy2 = "2DFixedAccuracy";
    public static final String CurveAccuracy = "3DCurveAccuracy";

    // JobTarget
    public static final String TARGETOPERATIONS = "targetOperations";
    public static final String TARGETOBJECT     = "targetObject";
    public static final String ITEMNAME         = "itemName";
    /**
     * SecurityContext keeps a leading capital in its value, unlike most keys here, so lower-case
     * spellings will not match it.
     */
    public static final String SecurityContext = "SecurityContext";
    public static final String TENANT = "tenant";

    /**
     * CONVERSIONADMIN is all lower case, while CheatCodeFORCEConversionAdmin holds
     * "ConversionAdmin", so the two strings never compare equal with equals.
     */
    public static final String CONVERSIONADMIN = "conversionadministration";
    public static final String DOJOB = "doJob";


}
