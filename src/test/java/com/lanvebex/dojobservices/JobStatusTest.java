/*
 * Checks the job status queries against the shared in-memory database: jobs per input id, with and
 * without family navigation, and the main job per target format with status filters. Jobs are made
 * through the base's create helper and moved between states with moveJob, as a converter would.
 */
package com.lanvebex.dojobservices;

import static com.lanvebex.example.DerivedOutputExample.REP_TYPE;
import static com.lanvebex.example.DerivedOutputExample.family;
import static com.lanvebex.example.DerivedOutputExample.familyJob;
import static com.lanvebex.example.DerivedOutputExample.job;
import static com.lanvebex.example.DerivedOutputExample.reference;
import static com.lanvebex.example.DerivedOutputExample.representation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dojobservices.ENODOWebServiceConstants.ENOJobStatus;
import com.lanvebex.donavservices.ENODOJobCompletionServices;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.DbObject;

import org.junit.jupiter.api.Test;

/** The status of the DO jobs the library created. */
class JobStatusTest extends JobServicesTestBase {

	/**
	 * Keeps list order, so the assertions also check the order in which jobs are returned.
	 */
	private static List<String> names(List<DOJobInfo> jobs) {
		return jobs.stream().map(DOJobInfo::getJobName).collect(Collectors.toList());
	}

	/** @return the physical id of a new STEP job on the Bracket, made different from the pending ones by a conversion input */
	private String stepJob(String variant) throws Exception {
		PLMDOJobKeyAttributes job = job(services, bracket, "SW_PART_STEP");
		job.addMapConversionInputs("Variant", variant);
		create(job);
		return job.getJobPhysicalId();
	}

	@Test
	void jobStatusPerInputWithAndWithoutFamilyNavigation() throws Exception {
		List<DbObject> bolts = family(db, "Bolt", "Paris", "M8", "M10");
		DbObject shaft = representation(db, reference(db, "Shaft"), ENODOWebServiceConstants.SOLIDWORKS, "SLDPRT", "Paris");
		// Takes the first key of the M8 configuration's representation map as its representation
		// id, the input of the M8 job below.
		String m8Rep = new ENODOJobCompletionServices(ctx).getRepresentation(bolts.get(1).getPhysicalId()).keySet().iterator().next();
		PLMDOJobKeyAttributes bracketStep = job(services, bracket, "SW_PART_STEP");
		PLMDOJobKeyAttributes m8Step = services.createPLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, m8Rep, 0), "SW_PART_STEP", "");
		PLMDOJobKeyAttributes boltLinkable = familyJob(services, bolts, "SW_PART_EXACTGEOMETRY");
		// boltLinkable is built but not created yet, so the first query sees only the Bracket and
		// M8 jobs.
		create(bracketStep, m8Step);
		// the family model has no job yet: an input without jobs keeps an empty list of its own
		Map<String, List<DOJobInfo>> before = services.getDOJobStatus(ctx, List.of(bolts.get(1).getPhysicalId(), shaft.getPhysicalId()));
		// Before the family job exists, the M8 configuration lists only its representation's job.
		assertEquals(List.of(m8Step.getJobName()), names(before.get(bolts.get(1).getPhysicalId())));
		assertTrue(before.get(shaft.getPhysicalId()).isEmpty());

		// a configuration shows its family model's jobs and its representation's
		create(boltLinkable);
		Map<String, List<DOJobInfo>> status = services.getDOJobStatus(ctx, List.of(bracket.getPhysicalId(), bolts.get(1).getPhysicalId(),
				shaft.getPhysicalId(), bolts.get(2).getPhysicalId()));
		assertEquals(List.of(bracketStep.getJobName()), names(status.get(bracket.getPhysicalId())));
		// The family model's job comes before the representation's job in the configuration's
		// list.
		assertEquals(List.of(boltLinkable.getJobName(), m8Step.getJobName()), names(status.get(bolts.get(1).getPhysicalId())));
		assertEquals(List.of(boltLinkable.getJobName()), names(status.get(bolts.get(2).getPhysicalId())));
		assertTrue(status.get(shaft.getPhysicalId()).isEmpty());

		// With false, ids are looked up as given, without family navigation, so the representation
		// id is queried directly.
		Map<String, List<DOJobInfo>> plain = services.getDOJobStatus(ctx, List.of(m8Rep, shaft.getPhysicalId(), bracket.getPhysicalId()), false);
		assertEquals(List.of(m8Step.getJobName()), names(plain.get(m8Rep)));
		// A job just created, not yet moved, reads as Submitted.
		assertEquals("Submitted", plain.get(m8Rep).get(0).getStatus());
		assertTrue(plain.get(shaft.getPhysicalId()).isEmpty());
	}

	@Test
	void mainJobPerTargetAndStatusFilter() throws Exception {
		ENODOJobInfoServices jobInfo = new ENODOJobInfoServices(ctx);
		List<String> ids = List.of(bracket.getPhysicalId());
		String failed = stepJob("1");
		moveJob(failed, "Completed", "Failed");
		String succeeded = stepJob("2");
		moveJob(succeeded, "Completed", "Succeeded");
		// Of two completed jobs, the succeeded one is the main job, not the failed one.
		assertEquals(succeeded, jobInfo.getDOJobStatus("STEP", ids).get(bracket.getPhysicalId()).getPhysicalId());

		String submitted = stepJob("3");
		stepJob("4");
		// A submitted job wins over the succeeded one; of two submitted jobs ("3" and "4"), the
		// first made is kept.
		assertEquals(submitted, jobInfo.getDOJobStatus("STEP", ids).get(bracket.getPhysicalId()).getPhysicalId());
		String running = stepJob("5");
		moveJob(running, "Running", "Running");
		// A running job wins over the submitted ones.
		assertEquals(running, jobInfo.getDOJobStatus("STEP", ids).get(bracket.getPhysicalId()).getPhysicalId());
		// No PDF job exists on the Bracket, so its entry is null.
		assertNull(jobInfo.getDOJobStatus("PDF", ids).get(bracket.getPhysicalId()));

		List<DOJobInfo> runningOrFailed = jobInfo.getJobsInfoFromPhysicalId(ids, List.of(ENOJobStatus.VAL_RUNNING, ENOJobStatus.VAL_FAILED))
				.get(bracket.getPhysicalId());
		// The filter keeps only the running and failed jobs, in creation order: failed ("1")
		// before running ("5").
		assertEquals(List.of(failed, running), runningOrFailed.stream().map(DOJobInfo::getPhysicalId).collect(Collectors.toList()));
		// Without a filter, all five STEP jobs of the Bracket are listed.
		assertEquals(5, jobInfo.getJobsInfoFromPhysicalId(ids).get(bracket.getPhysicalId()).size());
	}
}
