/*
 * Tests the DO rules and the job keys built on them. This covers JSON listings filtered by target,
 * source type and a comma-separated list of rule ids, and keys built from a rule id or from a fake
 * source and target. It also covers picking the one rule that fits a set of filters, and what
 * happens when the rules page is missing. The assertions count on a rules page with six rules in a
 * fixed order.
 */
package com.lanvebex.dojobservices;

import static com.lanvebex.example.DerivedOutputExample.REP_TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derivedoutput.derivedoutputrules.utils.ENOGetDORules;

import jakarta.json.Json;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Database;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

/** The DO rules, job keys with or without a rule, the right rule. */
class DORulesTest extends JobServicesTestBase {

	/**
	 * Returns each element's ruleId in array order, so the assertions also check the order of the
	 * listing.
	 */
	private static List<String> ruleIds(String json) {
		return Json.createReader(new StringReader(json)).readArray().stream().map(JsonValue::asJsonObject)
				.map(rule -> rule.getString("ruleId")).collect(Collectors.toList());
	}

	/**
	 * A key on the bracket with no rule applied yet.
	 */
	private PLMDOJobKeyAttributes key() {
		return new PLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, bracket.getPhysicalId(), 0));
	}

	@Test
	void rulesAsJsonMatchFormatSourceTypeAndRouteList() throws Exception {
		assertEquals(List.of("SW_PART_STEP", "SW_LINKABLE_STEP", "V5_SHEETMETAL_STEP"),
				ruleIds(ENODerivedOutputService.getderivedformatrulesAsJson(ctx, "STEP", "Part")));
		// A list of rule ids narrows the listing to the ids it names, after the target and
		// source-type filters.
		assertEquals(List.of("V5_DRAWING_PDF"), ruleIds(ENODerivedOutputService.getderivedformatrulesAsJson(ctx, "PDF", "Drawing", "SW_PART_STEP, V5_DRAWING_PDF")));
		// every converter is listed as JSON, while the job services keep the rules of the platform's converter
		assertEquals(List.of("SW_PART_ACIS"), ruleIds(ENODerivedOutputService.getderivedformatrulesAsJson(ctx, "ACIS", "")));
		assertNull(services.getTheRightRule("SLDPRT", "ACIS", "", "", "", ""));
		// With all filters empty and both flags false, all six rules are expected.
		assertEquals(6, new ENOGetDORules().getderivedformatrules(ctx, "", "", "", false, false).size());
	}

	@Test
	void jobKeyFromARule() throws Exception {
		// The extra argument is expected to appear as the PostProcessingBatch input next to the
		// rule's default parameters, and priority 5 is kept.
		PLMDOJobKeyAttributes job = services.createPLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, bracket.getPhysicalId(), 0),
				"SW_DRAWING_PDF", "batch-7", 5);
		assertEquals(List.of("SW_DRAWING_PDF", "SLDDRW", "PDF", ENOGetDORules.PLATFORM_CONVERTER, ENODOWebServiceConstants.SOLIDWORKS, "Drawing", "authoring", "PDF"),
				List.of(job.getRuleId(), job.getSource(), job.getTarget(), job.getConverter(), job.getCategory(), job.getSourceType(),
						job.getInputStreamId(), job.getOutputStreamId()));
		assertEquals(Map.of("2DFixedAccuracy", "0.05", "PaperSize", "A3", "PostProcessingBatch", "batch-7"), job.getMapConversionInputs());
		assertEquals(5, job.getJobPriority());

		// Applying another rule with priority -1 is expected to switch the output stream to
		// linkable and the priority to 8.
		services.SetRuleOnPLMDOJobKeyAttributes(job, "SW_PART_EXACTGEOMETRY", "", -1);
		assertEquals("linkable", job.getOutputStreamId());
		assertEquals(8, job.getJobPriority());
		// An unknown rule id makes key creation throw.
		assertThrows(Exception.class, () -> services.createPLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, "x", 0), "NO_SUCH_RULE", ""));

		// SetStreamIds is expected to return true and apply a known rule's input stream, here
		// linkable, and to return false for an unknown id.
		assertTrue(services.SetStreamIds(job, "SW_LINKABLE_STEP", ""));
		assertEquals("linkable", job.getInputStreamId());
		assertFalse(services.SetStreamIds(job, "NO_SUCH_RULE", ""));
	}

	@Test
	void jobKeyWithoutARule() throws Exception {
		PLMDOJobKeyAttributes job = key();
		// The category is passed inside brackets and is expected back without them. The rule id is
		// expected to be "NoRule", the converter the platform's, and ExactGeometry is expected to
		// map to the linkable output stream.
		services.SetFakeRuleOnPLMDOJobKeyAttributes(job, "SLDPRT", "ExactGeometry", "[" + ENODOWebServiceConstants.SOLIDWORKS + "]", "");
		assertEquals(List.of("NoRule", ENODOWebServiceConstants.SOLIDWORKS, ENOGetDORules.PLATFORM_CONVERTER, "authoring", "linkable"),
				List.of(job.getRuleId(), job.getCategory(), job.getConverter(), job.getInputStreamId(), job.getOutputStreamId()));

		PLMDOJobKeyAttributes xvl = key();
		// For an XVL target no default converter is expected, so the converter stays empty.
		services.SetFakeRuleOnPLMDOJobKeyAttributes(xvl, "SLDPRT", "XVL", ENODOWebServiceConstants.SOLIDWORKS, "");
		assertEquals("", xvl.getConverter());

		// with no rule id the streams and the default converter are computed; with one, the rule is applied
		PLMDOJobKeyAttributes step = key();
		step.setTarget("STEP");
		step.setStreamIDs(services.doRules);
		assertEquals(List.of("authoring", "STEP", ENOGetDORules.PLATFORM_CONVERTER), List.of(step.getInputStreamId(), step.getOutputStreamId(), step.getConverter()));
		step.setRuleId("SW_LINKABLE_STEP");
		step.setStreamIDs(services.doRules);
		assertEquals("linkable", step.getInputStreamId());
	}

	@Test
	void theRightRuleMatchesEachFilterAndEmptyMatchesAny() {
		// The source is matched regardless of case, and a null filter acts like an empty one. No
		// rule is expected when the category or interface filter excludes the source, or when the
		// rule id list leaves no rule that fits.
		assertEquals("SW_PART_STEP", services.getTheRightRuleId("sldprt", "STEP", ENODOWebServiceConstants.SOLIDWORKS, ENOGetDORules.PLATFORM_CONVERTER, "", "Part"));
		assertEquals("V5_SHEETMETAL_STEP", services.getTheRightRuleId("CATPart", "STEP", null, null, "SheetMetalExtension", null));
		assertEquals("SW_LINKABLE_STEP", services.getTheRightRuleId("SLDPRT", "STEP", "", "", "", "", "SW_LINKABLE_STEP,V5_DRAWING_PDF", null));
		assertEquals("SW_PART_EXACTGEOMETRY", services.getTheRightRuleId("SLDPRT", "", "", "", "", "", "", Map.of("ref", "VPMReference")));
		assertEquals("SW_DRAWING_PDF", services.getTheRightRule("", "PDF", "", "", "", "Drawing").getRuleId());
		assertNull(services.getTheRightRuleId("CATPart", "STEP", ENODOWebServiceConstants.SOLIDWORKS, "", "", ""));
		assertNull(services.getTheRightRuleId("SLDPRT", "STEP", "", "", "SheetMetalExtension", ""));
		assertNull(services.getTheRightRuleId("SLDPRT", "STEP", "", "", "", "", "V5_DRAWING_PDF", null));
	}

	@Test
	void missingRulesPage() throws Exception {
		// A Context on a new database without the rules page. The JSON listing is expected to
		// throw, while the services still construct, find no rule, and throw on building a key
		// from a rule id.
		Context noRules = new Context(new Database("vplm"), "alice");
		assertThrows(MatrixException.class, () -> ENODerivedOutputService.getderivedformatrulesAsJson(noRules, "STEP", "Part"));
		PLMDerivedFormatJobServices withoutRules = new PLMDerivedFormatJobServices(noRules);
		assertNull(withoutRules.getTheRightRuleId("SLDPRT", "STEP", "", "", "", ""));
		assertThrows(Exception.class, () -> withoutRules.createPLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, "x", 0), "SW_PART_STEP", ""));
	}
}
