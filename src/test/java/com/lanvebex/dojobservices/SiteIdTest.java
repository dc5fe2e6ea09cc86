/*
 * Runs the base setup on a two-site database and checks the site-id request body a created job
 * builds and the site id stored on the job.
 */
package com.lanvebex.dojobservices;

import static com.lanvebex.example.DerivedOutputExample.job;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The site-id request body, and the site id of jobs on a multi-site database. */
class SiteIdTest extends JobServicesTestBase {

	@Override
	String[] sites() {
		return new String[] { "Paris", "Boston" };
	}

	@Test
	void siteIdRequestAndJobSiteOnAMultiSiteDatabase() throws Exception {
		PLMDOJobKeyAttributes job = job(services, bracket, "SW_PART_STEP");
		// No body exists before the job is created.
		assertNull(job.getJsonForSiteId());
		create(job);
		assertEquals("{\"id\":\"" + bracket.getPhysicalId() + "\",\"format\":\"1\",\"filename\":\"Bracket.SLDPRT\"}",
				job.getJsonForSiteId().build().toString());
		// The stored site is Paris, where setup put the Bracket's file.
		assertEquals("Paris", stored(job.getJobPhysicalId(), "attribute[ENOJobSiteID]").getSelectData("attribute[ENOJobSiteID]"));
	}
}
