/*
 * Tests DO job creation while a local Conversion Administration service runs. Each test starts
 * that service and publishes its URL under the ENODORestServiceManager.SERVICE_URL_PROPERTY system
 * property, then creates jobs through the inherited services. It checks each stored job's state,
 * status and usage against the jobs the service records as accepted. The tests cover forwarding, a
 * refused forward, the support check, splitting a family input, and asynchronous creation.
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
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derivedoutput.docommonservices.ENODOConvAdminFwd;
import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.donavservices.ENODOJobCompletionServices;

import conversionadmin.ConversionAdminStandIn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.DbObject;
import matrix.util.MatrixException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Creating DO jobs, also asynchronously, with the Conversion Administration service up. */
class ConversionAdminTest extends JobServicesTestBase {

	/**
	 * A new service is started for each test, so acceptedJobs only holds the jobs forwarded during
	 * the current test.
	 */
	private ConversionAdminStandIn service;

	@BeforeEach
	void startService() throws Exception {
		service = ConversionAdminStandIn.start();
		// The property is set only after the start, so it always points at a live service; tests
		// that need an unreachable service stop it or clear the property themselves.
		System.setProperty(ENODORestServiceManager.SERVICE_URL_PROPERTY, service.url());
	}

	@AfterEach
	void stopService() {
		// System properties are JVM-wide, so clearing this one keeps the URL of the stopped
		// service from reaching other tests.
		System.clearProperty(ENODORestServiceManager.SERVICE_URL_PROPERTY);
		service.stop();
	}

	/**
	 * Returns the lifecycle state, ENOJobStatus and ENOJobUsage, in that order. The tests expect
	 * usage "ConversionAdminJob" for any job sent to the service, whether accepted or refused, and
	 * an empty usage for jobs kept off it.
	 */
	private List<String> stateAndUsage(PLMDOJobKeyAttributes job) throws Exception {
		BusinessObjectWithSelect stored = stored(job.getJobPhysicalId(), "current", "attribute[ENOJobStatus]", "attribute[ENOJobUsage]");
		return List.of(stored.getSelectData("current"), stored.getSelectData("attribute[ENOJobStatus]"), stored.getSelectData("attribute[ENOJobUsage]"));
	}

	@Test
	void supportedJobsAreCreatedRunningAndForwarded() throws Exception {
		// For a supported rule, the job is expected Running in both state and status. The service
		// should accept exactly one job whose doJob field is the job's physical id, and the DO
		// title should be "Bracket.STEP".
		PLMDOJobKeyAttributes job = job(services, bracket, "SW_PART_STEP");
		create(job);
		assertEquals(List.of("Running", "Running", "ConversionAdminJob"), stateAndUsage(job));
		assertEquals(1, service.acceptedJobs().size());
		assertEquals(job.getJobPhysicalId(), service.acceptedJobs().get(0).getString("doJob"));
		assertEquals("Bracket.STEP", job.getDOTitle());
	}

	@Test
	void refusedForwardResetsTheJobToSubmitted() throws Exception {
		// no rule and no source format: the service refuses the job
		PLMDOJobKeyAttributes job = new PLMDOJobKeyAttributes(new ENODOJobSelectedBO("VPMReference", reference(db, "Plate").getPhysicalId(), 0));
		services.SetFakeRuleOnPLMDOJobKeyAttributes(job, "", "STEP", ENODOWebServiceConstants.SOLIDWORKS, "");
		// A refused job keeps its ConversionAdminJob usage but falls back to Submitted with an
		// empty start time.
		create(job);
		assertEquals(List.of("Submitted", "Submitted", "ConversionAdminJob"), stateAndUsage(job));
		assertEquals("", stored(job.getJobPhysicalId(), "attribute[ENOJobStartTime]").getSelectData("attribute[ENOJobStartTime]"));
		assertTrue(service.acceptedJobs().isEmpty());

		// in the caller's transaction, the reset leaves the transaction to the caller
		PLMDOJobKeyAttributes inCallerTrx = new PLMDOJobKeyAttributes(new ENODOJobSelectedBO("VPMReference", reference(db, "Sheet").getPhysicalId(), 0));
		services.SetFakeRuleOnPLMDOJobKeyAttributes(inCallerTrx, "", "STEP", ENODOWebServiceConstants.SOLIDWORKS, "");
		// Starting a transaction before create makes the test expect it still open afterwards. The
		// abort therefore also removes the job, and reading it then throws.
		ctx.start(true);
		create(inCallerTrx);
		assertTrue(ctx.isTransactionActive());
		ctx.abort();
		assertThrows(MatrixException.class, () -> stored(inCallerTrx.getJobPhysicalId(), "current"));
	}

	@Test
	void supportCheck() throws Exception {
		// Four keys on the same rule: plain, with the NO input, with a converter other than the
		// default, and with that converter plus the FORCE input. The expected answers are true,
		// false, false, true, so FORCE overrides the converter check and NO overrides the default.
		ENODOConvAdminFwd forwarder = new ENODOConvAdminFwd(ctx);
		PLMDOJobKeyAttributes unplugged = job(services, bracket, "SW_PART_STEP");
		unplugged.addMapConversionInputs(ENODOWebServiceConstants.CheatCodeNOConversionAdmin, "");
		PLMDOJobKeyAttributes partner = job(services, bracket, "SW_PART_STEP");
		partner.setConverter("Elysium");
		PLMDOJobKeyAttributes forced = job(services, bracket, "SW_PART_STEP");
		forced.setConverter("Elysium");
		forced.addMapConversionInputs(ENODOWebServiceConstants.CheatCodeFORCEConversionAdmin, "");
		assertEquals(List.of(true, false, false, true), List.of(forwarder.checkSupportbyConvAdmin(job(services, bracket, "SW_PART_STEP")),
				forwarder.checkSupportbyConvAdmin(unplugged), forwarder.checkSupportbyConvAdmin(partner), forwarder.checkSupportbyConvAdmin(forced)));

		// the conversion user DerivedFormatConverter keeps its jobs off the service
		DbObject plan = representation(db, reference(db, "Plan"), ENODOWebServiceConstants.CATIAV5, "CATDrawing", "Paris");
		PLMDOJobKeyAttributes drawing = job(services, plan, "V5_DRAWING_PDF");
		// Both the drawing job and the NO-input job are expected to stay Submitted with an empty
		// usage, and neither reaches the service.
		create(drawing, unplugged);
		assertEquals(List.of("Submitted", "Submitted", ""), stateAndUsage(drawing));
		assertEquals(List.of("Submitted", "Submitted", ""), stateAndUsage(unplugged));
		assertTrue(service.acceptedJobs().isEmpty());

		// Availability is expected false both when the service is stopped and when no URL property
		// is set at all.
		service.stop();
		assertFalse(ENODOConvAdminFwd.isConversionServiceAvailable(new ENODORestServiceManager(ctx)));
		System.clearProperty(ENODORestServiceManager.SERVICE_URL_PROPERTY);
		assertFalse(ENODOConvAdminFwd.isConversionServiceAvailable(new ENODORestServiceManager(ctx)));
	}

	@Test
	void familyInputOnANonAuthoringStreamIsSplitPerRepresentation() throws Exception {
		// The test uses elements 1 and 2 of this list as the two configurations.
		List<DbObject> bolts = family(db, "Bolt", "Paris", "M8", "M10");
		// A mutable list, because the single family job is expected to be replaced in it by one
		// job per configuration representation, and the assertions read the jobs back from this
		// same list.
		List<PLMDOJobKeyAttributes> jobs = new ArrayList<>(List.of(familyJob(services, bolts, "SW_LINKABLE_STEP")));
		jobs.get(0).setPostProcessAction("NotifyOwner");
		Map<String, Object> result = services.createDerivedFormatJobs(ctx, jobs);

		// Two jobs are expected. Their model identifiers must equal the set of representation ids
		// of the two configurations, and each split job keeps the representation type and the
		// post-process action set on the family job.
		assertEquals(2, result.get("countOfJobs"));
		Set<String> configReps = new HashSet<>();
		for (DbObject config : bolts.subList(1, 3)) {
			configReps.addAll(new ENODOJobCompletionServices(ctx).getRepresentation(config.getPhysicalId()).keySet());
		}
		assertEquals(configReps, jobs.stream().map(PLMDOJobKeyAttributes::getModelIdentifier).collect(Collectors.toSet()));
		assertEquals(2, service.acceptedJobs().size());
		for (PLMDOJobKeyAttributes split : jobs) {
			assertEquals(List.of("Running", "Running", "ConversionAdminJob"), stateAndUsage(split));
			assertEquals(REP_TYPE, split.getModelType());
			assertEquals("NotifyOwner", stored(split.getJobPhysicalId(), "attribute[ENOAfterExecuteAction]").getSelectData("attribute[ENOAfterExecuteAction]"));
		}
	}

	@Test
	void asynchronousCreation() throws Exception {
		services.createDerivedFormatJobsAsync(ctx, new ArrayList<>(List.of(job(services, bracket, "SW_PART_STEP"))));
		// Polls at most 200 times at 25 ms each, about 5 seconds, stopping as soon as the service
		// has accepted a job.
		for (int i = 0; i < 200 && service.acceptedJobs().isEmpty(); i++) {
			Thread.sleep(25);
		}
		assertEquals(1, service.acceptedJobs().size());
		String jobId = service.acceptedJobs().get(0).getString("doJob");
		// The stored job is expected to carry the input's physical id in Server Unique Identifier.
		assertEquals(bracket.getPhysicalId(), stored(jobId, "attribute[Server Unique Identifier]").getSelectData("attribute[Server Unique Identifier]"));
	}
}
