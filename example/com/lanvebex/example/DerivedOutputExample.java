/*
 * Builds an in-memory database holding the DO rules page, two sites and CAD objects, then drives
 * the derived output job services from start to finish. main lists and resolves rules, builds job
 * keys from a rule or with no rule, and creates jobs while no conversion service is set. It then
 * starts a local Conversion Administration service and points the service URL property at it, so
 * job creation forwards jobs there, and clears the property afterwards. Last, it moves the
 * Bracket's STEP job through its states by hand and reads job status per input. The helpers write
 * the select keys that the services read back, such as the VPMRepInstance usage that
 * ENODOCVAccess2 uses to find the 3DPart representation.
 */
package com.lanvebex.example;

import com.lanvebex.derivedoutput.derivedoutputrules.utils.ENOGetDORules;
import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.dojobservices.ENODOJobInfoServices;
import com.lanvebex.dojobservices.ENODOJobSelectedBO;
import com.lanvebex.dojobservices.ENODOWebServiceConstants;
import com.lanvebex.dojobservices.ENODerivedOutputService;
import com.lanvebex.dojobservices.PLMDOJobKeyAttributes;
import com.lanvebex.dojobservices.PLMDerivedFormatJobServices;

import conversionadmin.ConversionAdminStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Database;
import matrix.db.DbObject;

/**
 * Example: does the host's part (a stand-in database holding the DO rules page, two sites and CAD
 * data; the stand-in Conversion Administration service) and calls each job of the library.
 * Run with {@code mvn -q compile exec:java}.
 */
public class DerivedOutputExample {

	public static final String REP_TYPE = "VPMRepReference";

	/**
	 * @return a stand-in database holding the shipped DO rules page and the given sites
	 */
	public static Database sampleDatabase(String... sites) throws IOException {
		Database db = new Database("vplm");
		for (String site : sites) {
			db.addSite(site);
		}
		// The rules must be on the classpath as /ENODerivedOutputRules.json; if the resource is
		// absent, getResourceAsStream returns null and readAllBytes throws NullPointerException.
		try (InputStream rules = DerivedOutputExample.class.getResourceAsStream("/" + ENOGetDORules.DO_RULES_PAGE + ".json")) {
			// ENOGetDORules reads this page content back and throws MatrixException unless it
			// parses as a JSON array.
			db.putPage(ENOGetDORules.DO_RULES_PAGE, new String(rules.readAllBytes(), StandardCharsets.UTF_8));
		}
		return db;
	}

	/** Puts in a CAD reference (a part, or a configuration of a family). */
	public static DbObject reference(Database db, String name) {
		return db.add("VPMReference", name, "A.1").attribute("PLMEntity.V_Name", name).select("type.kindof[PLMCoreReference]", "TRUE");
	}

	/**
	 * Puts in the 3DPart representation of a reference, holding the authoring file of a CAD
	 * category in its master stream, stored at a site.
	 */
	public static DbObject representation(Database db, DbObject ref, String category, String format, String site) {
		// The same descriptor string is copied onto the reference's VPMRepInstance selects, so a
		// query on the reference sees the representation's streams without opening it.
		String streams = "[{\"role\":\"master\",\"typeLate\":\"" + format + "\",\"persistencyType\":\"" + format + "\"}]";
		DbObject rep = db.add(REP_TYPE, ref.getName() + "_rep", "A.1").attribute("PLMEntity.V_usage", "3DPart")
				.attribute("XCADRepExtension.V_CADFileOrigin", category).attribute("StreamDescriptors", streams)
				.select("type.kindof[PLMCoreRepReference]", "TRUE").select("to[VPMRepInstance].from.physicalid", ref.getPhysicalId())
				.select("relationship[VPMRepInstance].from.attribute[PLMEntity.V_Name]", ref.getName())
				.file("generic", ref.getName() + "." + format, 48000, site);
		// Mirrors the representation link from the reference side, since lookups start from either
		// end.
		ref.select("relationship[VPMRepInstance].to.physicalid", rep.getPhysicalId()).select("relationship[VPMRepInstance].to.type", REP_TYPE)
				.select("relationship[VPMRepInstance].to.attribute[PLMEntity.V_usage]", "3DPart")
				.select("relationship[VPMRepInstance].to.attribute[StreamDescriptors]", streams);
		return rep;
	}

	/**
	 * Puts in a family: its model representation and the configurations it references,
	 * each a reference with its 3DPart representation.
	 *
	 * @return the model representation followed by the configuration references
	 */
	public static List<DbObject> family(Database db, String name, String site, String... configNames) {
		List<DbObject> family = new ArrayList<>();
		// The model representation is always element 0, which familyJob and main's bolts.get(1)
		// rely on.
		family.add(db.add(ENODOWebServiceConstants.XCADModelRepReference, name, "A.1").attribute("PLMEntity.V_Name", name)
				.attribute("XCADRepExtension.V_CADFileOrigin", ENODOWebServiceConstants.SOLIDWORKS).select("type.kindof[PLMCoreRepReference]", "TRUE")
				.attribute("StreamDescriptors", "[{\"role\":\"master\",\"typeLate\":\"SLDPRT\",\"persistencyType\":\"SLDPRT\"}]")
				.file("generic", name + ".SLDPRT", 250000, site));
		for (int i = 0; i < configNames.length; i++) {
			// V_ItemInternalID is the 1-based position: for "M8", "M10" it is "1" and "2"; each
			// configuration links back to the model through REFERENCEDOBJECTS.
			DbObject config = reference(db, configNames[i]).select("interface[XCADGenericRefExtension]", "TRUE")
					.attribute("XCADItemExtension.V_ItemName", configNames[i]).attribute("XCADItemExtension.V_ItemInternalID", "" + (i + 1))
					.select("to[" + ENODOWebServiceConstants.REFERENCEDOBJECTS + "].from.physicalid", family.get(0).getPhysicalId())
					.select("to[" + ENODOWebServiceConstants.REFERENCEDOBJECTS + "].from.type", ENODOWebServiceConstants.XCADModelRepReference);
			representation(db, config, ENODOWebServiceConstants.SOLIDWORKS, "SLDPRT", site);
			family.add(config);
		}
		return family;
	}

	/** @return a job key on a representation, from a DO rule */
	public static PLMDOJobKeyAttributes job(PLMDerivedFormatJobServices services, DbObject rep, String ruleId) throws Exception {
		return services.createPLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, rep.getPhysicalId(), 0), ruleId, "");
	}

	/** @return a job key on a family's model, for all its configurations, from a DO rule */
	public static PLMDOJobKeyAttributes familyJob(PLMDerivedFormatJobServices services, List<DbObject> family, String ruleId) throws Exception {
		Map<String, String> configs = new HashMap<>();
		// subList skips the model at index 0, so for the Bolt family the map holds two entries, M8
		// and M10, each typed VPMReference.
		family.subList(1, family.size()).forEach(config -> configs.put(config.getPhysicalId(), "VPMReference"));
		return services.createPLMDOJobKeyAttributes(new ENODOJobSelectedBO(ENODOWebServiceConstants.XCADModelRepReference,
				family.get(0).getPhysicalId(), configs), ruleId, "");
	}

	public static void main(String[] args) throws Exception {
		// Bracket's file is stored at Boston, while Shaft's and the Bolt family's files are stored
		// at Paris.
		Database db = sampleDatabase("Paris", "Boston");
		DbObject bracket = representation(db, reference(db, "Bracket"), ENODOWebServiceConstants.SOLIDWORKS, "SLDPRT", "Boston");
		DbObject shaft = representation(db, reference(db, "Shaft"), ENODOWebServiceConstants.SOLIDWORKS, "SLDPRT", "Paris");
		List<DbObject> bolts = family(db, "Bolt", "Paris", "M8", "M10");
		Context ctx = new Context(db, "alice");

		System.out.println("STEP rules of parts: " + ENODerivedOutputService.getderivedformatrulesAsJson(ctx, "STEP", "Part"));
		PLMDerivedFormatJobServices services = new PLMDerivedFormatJobServices(ctx);
		System.out.println("Rule for SLDPRT to STEP: " + services.getTheRightRuleId("SLDPRT", "STEP", ENODOWebServiceConstants.SOLIDWORKS, "", "", ""));

		PLMDOJobKeyAttributes bracketStep = job(services, bracket, "SW_PART_STEP");
		System.out.println("Job key from SW_PART_STEP: " + bracketStep.getSource() + " -> " + bracketStep.getTarget() + " by "
				+ bracketStep.getConverter() + ", streams " + bracketStep.getInputStreamId() + " -> " + bracketStep.getOutputStreamId());
		PLMDOJobKeyAttributes shaftPdf = new PLMDOJobKeyAttributes(new ENODOJobSelectedBO(REP_TYPE, shaft.getPhysicalId(), 0));
		// For a PDF target with empty stream ids, computeStreamID would give the authoring input
		// stream and PDF as the output stream.
		services.SetFakeRuleOnPLMDOJobKeyAttributes(shaftPdf, "SLDPRT", "PDF", ENODOWebServiceConstants.SOLIDWORKS, "");
		System.out.println("Job key without a rule: " + shaftPdf.getRuleId() + ", converter " + shaftPdf.getConverter()
				+ ", streams " + shaftPdf.getInputStreamId() + " -> " + shaftPdf.getOutputStreamId());

		PLMDOJobKeyAttributes boltLinkable = familyJob(services, bolts, "SW_PART_EXACTGEOMETRY");
		// List.of is wrapped in an ArrayList so the call gets a modifiable list.
		System.out.println("Jobs created: " + services.createDerivedFormatJobs(ctx, new ArrayList<>(List.of(bracketStep, boltLinkable))));
		// A fresh key for the same representation and rule shows what creation reports when that
		// job already exists.
		System.out.println("Jobs created again: " + services.createDerivedFormatJobs(ctx, new ArrayList<>(List.of(job(services, bracket, "SW_PART_STEP")))));
		System.out.println("Site id request: " + bracketStep.getJsonForSiteId().build() + ", site " + bracketStep.getSiteId());

		ConversionAdminStandIn conversionAdmin = ConversionAdminStandIn.start();
		// getServiceURL appends "/" and the CONVERSIONADMIN code to this base; while the property
		// is unset, askConversionAdmin returns -1 and no service is used.
		System.setProperty(ENODORestServiceManager.SERVICE_URL_PROPERTY, conversionAdmin.url());
		try {
			System.out.println("Jobs created with Conversion Administration: " + services.createDerivedFormatJobs(ctx, new ArrayList<>(List.of(job(services, shaft, "SW_PART_STEP")))));
			System.out.println("Forwarded: " + conversionAdmin.acceptedJobs());
			services.createDerivedFormatJobsAsync(ctx, new ArrayList<>(List.of(job(services, bracket, "SW_PART_EXACTGEOMETRY"))));
			// Polls at most 200 times at 50 ms each, about 10 seconds, until the service has
			// accepted both the Shaft job and this asynchronous one; on timeout it goes on without
			// failing.
			for (int i = 0; i < 200 && conversionAdmin.acceptedJobs().size() < 2; i++) {
				Thread.sleep(50);
			}
			System.out.println("Created asynchronously: "
					+ new ENODOJobInfoServices(ctx).getDOJobStatus("ExactGeometry", List.of(bracket.getPhysicalId())));
		} finally {
			// Runs even when a call throws, so later calls see no service and the local server is
			// stopped.
			System.clearProperty(ENODORestServiceManager.SERVICE_URL_PROPERTY);
			conversionAdmin.stop();
		}

		// the host's part: a converter runs the Bracket's STEP job, which succeeds
		BusinessObject converted = new BusinessObject(bracketStep.getJobPhysicalId());
		// Needs the job id set on bracketStep by createDerivedFormatJobs; the states go Running,
		// then Completed, before the status attribute is set.
		converted.current(ctx, "Running");
		converted.current(ctx, "Completed");
		converted.setAttributeValue(ctx, "ENOJobStatus", "Succeeded");
		// bolts.get(1) is the M8 configuration, since index 0 holds the family's model.
		System.out.println("Job status per input: " + services.getDOJobStatus(ctx, List.of(bracket.getPhysicalId(), bolts.get(1).getPhysicalId())));
		System.out.println("Main STEP job per input: " + new ENODOJobInfoServices(ctx).getDOJobStatus("STEP", List.of(bracket.getPhysicalId(), shaft.getPhysicalId())));
	}
}
