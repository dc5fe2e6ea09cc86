/*
 * Tests what createDerivedFormatJobs and its helpers decide for each job key. This covers the
 * result map and its member statuses, the attributes written on stored jobs, default conversion
 * parameters, and checks of the input against its rule. It also covers skipping outputs already in
 * sync and how a new key relates to a pending job for the same input and rule. Each test builds
 * keys with the example helpers or fakeRuleJob, creates them, then reads back JobCreateStatus and
 * stored selects.
 */
package com.lanvebex.dojobservices;

import static com.lanvebex.example.DerivedOutputExample.REP_TYPE;
import static com.lanvebex.example.DerivedOutputExample.family;
import static com.lanvebex.example.DerivedOutputExample.familyJob;
import static com.lanvebex.example.DerivedOutputExample.job;
import static com.lanvebex.example.DerivedOutputExample.reference;
import static com.lanvebex.example.DerivedOutputExample.representation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanvebex.derivedoutput.derivedoutputrules.utils.ENOGetDORules;
import com.lanvebex.dojobservices.PLMDOJobKeyAttributes.JobCreateStatus;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.DbObject;

import org.junit.jupiter.api.Test;

/** Creating DO jobs, and the validations they rest on. */
class CreateJobsTest extends JobServicesTestBase {

	/**
	 * A derived STEP stream whose synchro flag is filled in by String.format. Wrapped in brackets
	 * it is a StreamDescriptors attribute holding one stream; for example, format with true gives
	 * "synchro":true, which StreamDescriptor.getSynchroStatus reads back as true.
	 */
	private static final String STEP_IN_SYNC = "{\"role\":\"derived\",\"typeLate\":\"STEP\",\"synchro\":%s,\"parameters\":{\"3DFixedAccuracy\":\"0.001\"}}";

	/**
	 * Builds a key without a rule id on a representation of REP_TYPE. Source, target and converter
	 * are set directly, always under the same category constant; an empty converter is left for
	 * the services to decide.
	 */
	private PLMDOJobKeyAttributes fakeRuleJob(DbObject rep, String source, String target, String converter) throws Exception {
		PLMDOJobKeyAttributes job = new PLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, rep.getPhysicalId(), 0));
		services.SetFakeRuleOnPLMDOJobKeyAttributes(job, source, target, ENODOWebServiceConstants.SOLIDWORKS, converter);
		return job;
	}

	@Test
	void createsSubmittedJobsAndReportsThem() throws Exception {
		PLMDOJobKeyAttributes step = job(services, bracket, "SW_PART_STEP");
		PLMDOJobKeyAttributes linkable = job(services, bracket, "SW_PART_EXACTGEOMETRY");
		// The third key repeats the first one. The expected result is status TRUE, 2 jobs and 2
		// total items, with members Created, Created, SKIPPED. The duplicate within one call is
		// therefore skipped, and successJobNames joins only the created names with a comma.
		Map<String, Object> result = create(step, linkable, job(services, bracket, "SW_PART_STEP"));

		assertEquals(List.of("TRUE", 2, 2), List.of(result.get("status"), result.get("countOfJobs"), result.get("totalItems")));
		List<Map<String, String>> members = members(result);
		assertEquals(List.of("Created", "Created", "SKIPPED"), List.of(members.get(0).get("status"), members.get(1).get("status"), members.get(2).get("status")));
		assertEquals(members.get(0).get("jobName") + "," + members.get(1).get("jobName"), result.get("successJobNames"));

		// The ninth select, the batch input parameters, is not in the list of eight values below
		// and is parsed separately. The expected values are Submitted state and status, the
		// creating user as owner, the input id, the STEP target, a data size of 48000 and an empty
		// site id.
		BusinessObjectWithSelect stored = stored(step.getJobPhysicalId(), "current", "owner", "attribute[ENOJobStatus]", "attribute[Server Unique Identifier]",
				"attribute[ENOJobTarget]", "attribute[ENOJobDataSize]", "attribute[ENOJobSiteID]", "attribute[Title]", "attribute[ENOBatchInputParameters]");
		assertEquals(List.of("Submitted", "alice", "Submitted", bracket.getPhysicalId(), "STEP", "48000", "", "Bracket_Bracket_A.1"),
				List.of(stored.getSelectData("current"), stored.getSelectData("owner"), stored.getSelectData("attribute[ENOJobStatus]"),
						stored.getSelectData("attribute[Server Unique Identifier]"), stored.getSelectData("attribute[ENOJobTarget]"),
						stored.getSelectData("attribute[ENOJobDataSize]"), stored.getSelectData("attribute[ENOJobSiteID]"),
						stored.getSelectData("attribute[Title]")));
		// The batch input parameters are JSON. convinputs holds the rule's conversion parameters
		// as a one-element array, and the streams go from authoring to STEP.
		JsonObject inputs = Json.createReader(new StringReader(stored.getSelectData("attribute[ENOBatchInputParameters]"))).readObject();
		assertEquals("[{\"3DFixedAccuracy\":\"0.001\"}]", inputs.getJsonArray("convinputs").toString());
		assertEquals("authoring STEP", inputs.getString("inputStreamId") + " " + inputs.getString("outputStreamId"));
	}

	@Test
	void defaultsAndUnsupportedConversions() throws Exception {
		// STEP as source and a non-default converter for ExactGeometry are both expected
		// NotSupported. SLDPRT to ACIS with an empty converter is expected to get a converter
		// filled in and ACIS as its output stream.
		PLMDOJobKeyAttributes stepInput = fakeRuleJob(bracket, "STEP", "ExactGeometry", "");
		PLMDOJobKeyAttributes partnerLinkable = fakeRuleJob(bracket, "SLDPRT", "ExactGeometry", "PartnerConverter");
		PLMDOJobKeyAttributes acis = fakeRuleJob(bracket, "SLDPRT", "ACIS", "");
		PLMDOJobKeyAttributes pdf = job(services, bracket, "SW_DRAWING_PDF");
		// All four keys go through one call, and each gets its own status.
		services.setDefaultConversionParameters(List.of(stepInput, partnerLinkable, acis, pdf));

		assertEquals(JobCreateStatus.NotSupported, stepInput.getJobCreateStatus());
		assertEquals(JobCreateStatus.NotSupported, partnerLinkable.getJobCreateStatus());
		assertEquals(List.of("Elysium", "ACIS"), List.of(acis.getConverter(), acis.getOutputStreamId()));
		// a default only for a key the rule did not set
		assertEquals(Map.of("2DFixedAccuracy", "0.05", "PaperSize", "A3"), pdf.getMapConversionInputs());
		assertEquals(JobCreateStatus.toKeep, pdf.getJobCreateStatus());
	}

	@Test
	void inputChecksAgainstTheRule() throws Exception {
		// Only the second representation exposes SheetMetalExtension on its reference's interface
		// select, which the sheet-metal rule asks for. The expected statuses are NotSupported for
		// the bracket (other category), NotSupported for the plain one (no extension) and toKeep
		// for the sheet-metal one.
		DbObject plainRep = representation(db, reference(db, "Panel"), ENODOWebServiceConstants.CATIAV5, "CATPart", "Paris");
		DbObject sheetMetal = representation(db, reference(db, "Cover"), ENODOWebServiceConstants.CATIAV5, "CATPart", "Paris")
				.select("relationship[VPMRepInstance].from.interface", "SheetMetalExtension");
		// Document sources come from the file extension: slddrw passes the drawing rule, while the
		// pdf file is expected NotSupported.
		DbObject drawingDoc = db.add("Document", "Bracket plan", "A").select("type.kindof[Document]", "TRUE").file("generic", "bracket.slddrw", 900, "Paris");
		DbObject pdfDoc = db.add("Document", "Bracket notes", "A").select("type.kindof[Document]", "TRUE").file("generic", "notes.pdf", 900, "Paris");
		PLMDOJobKeyAttributes otherCategory = job(services, bracket, "V5_SHEETMETAL_STEP");
		PLMDOJobKeyAttributes noExtension = job(services, plainRep, "V5_SHEETMETAL_STEP");
		PLMDOJobKeyAttributes withExtension = job(services, sheetMetal, "V5_SHEETMETAL_STEP");
		PLMDOJobKeyAttributes drawing = job(services, drawingDoc, "SW_DRAWING_PDF");
		PLMDOJobKeyAttributes notes = job(services, pdfDoc, "SW_DRAWING_PDF");
		create(otherCategory, noExtension, withExtension, drawing, notes);

		assertEquals(List.of(JobCreateStatus.NotSupported, JobCreateStatus.NotSupported, JobCreateStatus.toKeep, JobCreateStatus.toKeep, JobCreateStatus.NotSupported),
				List.of(otherCategory.getJobCreateStatus(), noExtension.getJobCreateStatus(), withExtension.getJobCreateStatus(),
						drawing.getJobCreateStatus(), notes.getJobCreateStatus()));
		assertEquals(List.of("CATPart", "slddrw", "Drawing"), List.of(withExtension.getSource(), drawing.getSource(), drawing.getSourceType()));
		// A document input that passes the checks still gets a stored job.
		assertFalse(drawing.getJobPhysicalId().isEmpty());
	}

	@Test
	void derivedOutputsInSyncAreNotRedone() throws Exception {
		// Both representations use the same rule and differ only in the synchro flag of their STEP
		// stream. The in-sync one is expected useless and SKIPPED, the stale one toKeep and
		// Created.
		DbObject synced = representation(db, reference(db, "Synced"), ENODOWebServiceConstants.SOLIDWORKS, "SLDPRT", "Paris");
		synced.attribute("StreamDescriptors", "[" + String.format(STEP_IN_SYNC, true) + "]");
		DbObject stale = representation(db, reference(db, "Stale"), ENODOWebServiceConstants.SOLIDWORKS, "SLDPRT", "Paris");
		stale.attribute("StreamDescriptors", "[" + String.format(STEP_IN_SYNC, false) + "]");
		PLMDOJobKeyAttributes syncedJob = job(services, synced, "SW_PART_STEP");
		PLMDOJobKeyAttributes staleJob = job(services, stale, "SW_PART_STEP");
		Map<String, Object> result = create(syncedJob, staleJob);

		assertEquals(List.of(JobCreateStatus.useless, JobCreateStatus.toKeep), List.of(syncedJob.getJobCreateStatus(), staleJob.getJobCreateStatus()));
		assertEquals(List.of("SKIPPED", "Created"), List.of(members(result).get(0).get("status"), members(result).get(1).get("status")));

		// a rule forcing the update skips the sync check: the DO in sync is redone
		db.putPage(ENOGetDORules.DO_RULES_PAGE, "[{\"ruleId\":\"SW_PART_STEP_FORCED\",\"category\":\"" + ENODOWebServiceConstants.SOLIDWORKS
				+ "\",\"source\":\"SLDPRT\",\"target\":\"STEP\",\"converter\":\"" + ENOGetDORules.PLATFORM_CONVERTER + "\",\"forceUpdate\":true}]");
		// A new services object is built after the rules page is rewritten and is used for the
		// forced key. The key is expected to report forceUpdate, stay toKeep and get a stored job.
		PLMDerivedFormatJobServices forcing = new PLMDerivedFormatJobServices(ctx);
		PLMDOJobKeyAttributes forcedJob = job(forcing, synced, "SW_PART_STEP_FORCED");
		forcing.createDerivedFormatJobs(ctx, new ArrayList<>(List.of(forcedJob)));
		assertEquals(List.of(true, JobCreateStatus.toKeep), List.of(forcedJob.isForceUpdate(), forcedJob.getJobCreateStatus()));
		assertFalse(forcedJob.getJobPhysicalId().isEmpty());
	}

	@Test
	void pendingJobsAreKeptOrUpdated() throws Exception {
		// After the first job is created, a key with the same rule and priority is expected
		// realDuplicate and to name the pending job. A key with priority 1 is expected
		// duplicateButLowPriority, and the same key from another user duplicateButUser.
		PLMDOJobKeyAttributes first = job(services, bracket, "SW_PART_STEP");
		create(first);
		String firstName = first.getJobName();

		PLMDOJobKeyAttributes same = job(services, bracket, "SW_PART_STEP");
		PLMDOJobKeyAttributes lower = services.createPLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, bracket.getPhysicalId(), 0), "SW_PART_STEP", "", 1);
		create(same);
		create(lower);
		// A second user's Context on the same database, so its key differs from the pending job
		// only by user.
		Context bob = new Context(db, "bob");
		PLMDerivedFormatJobServices bobServices = new PLMDerivedFormatJobServices(bob);
		PLMDOJobKeyAttributes otherUser = job(bobServices, bracket, "SW_PART_STEP");
		bobServices.createDerivedFormatJobs(bob, new ArrayList<>(List.of(otherUser)));
		assertEquals(List.of(JobCreateStatus.realDuplicate, JobCreateStatus.duplicateButLowPriority, JobCreateStatus.duplicateButUser),
				List.of(same.getJobCreateStatus(), lower.getJobCreateStatus(), otherUser.getJobCreateStatus()));
		assertEquals(firstName, same.getExistingJobsName());

		// Priority 6 is expected to give duplicateButPriority. The member is reported UPDATED,
		// successJobNames holds the first job's name, countOfJobs is 1, and the pending job's
		// stored priority becomes 6.
		PLMDOJobKeyAttributes higher = services.createPLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, bracket.getPhysicalId(), 0), "SW_PART_STEP", "", 6);
		Map<String, Object> result = create(higher);
		assertEquals(List.of(JobCreateStatus.duplicateButPriority, "UPDATED", firstName, 1), List.of(higher.getJobCreateStatus(),
				members(result).get(0).get("status"), result.get("successJobNames"), result.get("countOfJobs")));
		assertEquals("6", stored(first.getJobPhysicalId(), "attribute[ENOJobPriority]").getSelectData("attribute[ENOJobPriority]"));

		// The pending job's data size is changed directly, then another priority-6 key is created.
		// The size is expected back at 48000, so this update also rewrites the data size.
		new matrix.db.BusinessObject(first.getJobPhysicalId()).setAttributeValue(ctx, "ENOJobDataSize", "1024");
		create(services.createPLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, bracket.getPhysicalId(), 0), "SW_PART_STEP", "", 6));
		assertEquals("48000", stored(first.getJobPhysicalId(), "attribute[ENOJobDataSize]").getSelectData("attribute[ENOJobDataSize]"));
	}

	@Test
	void familyConfigurationsAndTheirPrerequisites() throws Exception {
		// The family job's inputs array has one entry per configuration, keyed here by configName.
		// M8 gets itemInternalID 1 and no prerequisite, while M10 names item 1 as its
		// prerequisite. The M10 entry carries the physical id of list element 2 and REP_TYPE.
		List<DbObject> bolts = family(db, "Bolt", "Paris", "M8", "M10");
		PLMDOJobKeyAttributes job = familyJob(services, bolts, "SW_PART_EXACTGEOMETRY");
		create(job);

		JsonObject inputs = Json.createReader(new StringReader(stored(job.getJobPhysicalId(), "attribute[ENOBatchInputParameters]")
				.getSelectData("attribute[ENOBatchInputParameters]"))).readObject();
		Map<String, JsonObject> configs = new java.util.HashMap<>();
		inputs.getJsonArray("inputs").forEach(config -> configs.put(config.asJsonObject().getString("configName"), config.asJsonObject()));
		assertEquals(1, configs.get("M8").getInt("itemInternalID"));
		assertFalse(configs.get("M8").containsKey("prereqItemInternalID"));
		assertEquals(1, configs.get("M10").getInt("prereqItemInternalID"));
		assertEquals(List.of(bolts.get(2).getPhysicalId(), REP_TYPE), List.of(configs.get("M10").getString("id"), configs.get("M10").getString("repType")));
	}
}
