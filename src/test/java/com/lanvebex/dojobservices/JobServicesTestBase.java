package com.lanvebex.dojobservices;

import static com.lanvebex.example.DerivedOutputExample.reference;
import static com.lanvebex.example.DerivedOutputExample.representation;
import static com.lanvebex.example.DerivedOutputExample.sampleDatabase;

import com.lanvebex.donavservices.ENODOJobCompletionServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Database;
import matrix.db.DbObject;

import org.junit.jupiter.api.BeforeEach;

/**
 * A stand-in database holding the shipped DO rules and a CAD part, the session of alice
 * on it, and the job services; helpers to create jobs and read them back.
 */
abstract class JobServicesTestBase {

	Database db;
	Context ctx;
	PLMDerivedFormatJobServices services;
	DbObject bracket;

	/**
	 * Sites put in the database by setUpDatabase; none by default. SiteIdTest overrides this to
	 * get a multi-site database. It is called before any field is set, so an override must not
	 * read them.
	 */
	String[] sites() {
		return new String[0];
	}

	/**
	 * Runs before each test, giving every test a new database, so jobs made in one test never show
	 * in another test's status or counts.
	 */
	@BeforeEach
	void setUpDatabase() throws Exception {
		db = sampleDatabase(sites());
		// The Bracket's SLDPRT file is placed at the Paris site; SiteIdTest expects that site and
		// the filename Bracket.SLDPRT.
		bracket = representation(db, reference(db, "Bracket"), ENODOWebServiceConstants.SOLIDWORKS, "SLDPRT", "Paris");
		ctx = new Context(db, "alice");
		services = new PLMDerivedFormatJobServices(ctx);
	}

	Map<String, Object> create(PLMDOJobKeyAttributes... jobs) throws Exception {
		// Passes a resizable ArrayList rather than the fixed-size view that Arrays.asList returns.
		return services.createDerivedFormatJobs(ctx, new ArrayList<>(Arrays.asList(jobs)));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> members(Map<String, Object> result) {
		// A value that is not a List throws ClassCastException here; the element types are not
		// checked until they are read.
		return (List<Map<String, String>>) result.get("member");
	}

	/** @return the select values of a stored object */
	BusinessObjectWithSelect stored(String id, String... selects) throws Exception {
		// Only one id is asked for, so element 0 is its row.
		return ENODOJobCompletionServices.select(ctx, List.of(id), selects).getElement(0);
	}

	/** The host's part: a converter moves a job on. */
	void moveJob(String jobId, String state, String status) throws Exception {
		// Looked up by id or physical id, so the value of getJobPhysicalId can be passed. The
		// state is set before ENOJobStatus, both as alice.
		BusinessObject job = new BusinessObject(jobId);
		job.current(ctx, state);
		job.setAttributeValue(ctx, "ENOJobStatus", status);
	}
}
