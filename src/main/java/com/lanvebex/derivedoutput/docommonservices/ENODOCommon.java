package com.lanvebex.derivedoutput.docommonservices;

import com.lanvebex.dojobservices.ENODOWebServiceConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Common DO services: the vault of the DO jobs, the names of new DOs, and the conversion rules
 * shared by the job services.
 */
public class ENODOCommon {

	/** Target formats made by the Elysium converter */
	private static final List<String> ELYSIUM_TARGETS = List.of(ENODOWebServiceConstants.ACIS, ENODOWebServiceConstants.SLDPRT,
			ENODOWebServiceConstants.CATPART);

	/** Default conversion parameters of each target format */
	private static final Map<String, Map<String, String>> DEFAULT_PARAMETERS = Map.of(
			ENODOWebServiceConstants.STEP.toUpperCase(), Map.of(ENODOWebServiceConstants.FixedAccuracy1, "0.001"),
			ENODOWebServiceConstants.PDF.toUpperCase(), Map.of(ENODOWebServiceConstants.FixedAccuracy2, "0.01"),
			ENODOWebServiceConstants.EXACTGEOMETRY.toUpperCase(), Map.of(ENODOWebServiceConstants.CurveAccuracy, "0.001"));

	/** Name data of an object, the most telling first */
	private static final List<String> NAME_SELECTS = List.of("relationship[VPMRepInstance].from.attribute[PLMEntity.V_Name]",
			"attribute[PLMEntity.V_Name]", "attribute[Title]", "name");

	private final Context context;

	public ENODOCommon(Context context) {
		this.context = context;
	}

	/**
	 * For the bulk computations; the flag changes nothing in what this instance does.
	 */
	public ENODOCommon(Context context, boolean bulk) {
		this(context);
	}

	/**
	 * @return the vault of the DO jobs: the context's vault
	 */
	public String getVaultName() {
		return context.getVault();
	}

	/**
	 * @return the title of a new DO: the first name found in the object's name data (its
	 *         reference's title, its own title, its name) followed by the suffix, e.g. ".STEP"
	 */
	public String getDOnewName(Map<String, String> boData, String suffix) {
		// Name selects are tried in NAME_SELECTS order. For example, reference name "Bracket" with
		// suffix ".STEP" gives "Bracket.STEP".
		for (String select : NAME_SELECTS) {
			String name = boData.get(select);
			if (name != null && !name.isEmpty()) {
				return name + suffix;
			}
		}
		// With no name found, the title is the suffix alone, e.g. ".STEP".
		return suffix;
	}

	/**
	 * @return true when the input is a STEP file: a STEP source format or STEP input stream
	 */
	public static boolean isInputSTEP(String source, String inputStreamId) {
		// inputStreamId may be null, but source must not be, since split is called on it. Entries
		// are trimmed, so "SLDPRT, step" counts as STEP.
		return ENODOWebServiceConstants.STEP.equalsIgnoreCase(inputStreamId)
				|| Arrays.stream(source.split(",")).anyMatch(format -> format.trim().equalsIgnoreCase(ENODOWebServiceConstants.STEP));
	}

	/**
	 * @return true when the job is for the Elysium converter: asked for, or to one of its
	 *         target formats
	 */
	public static boolean isForElysiumConverter(String target, String converter) {
		// converter may be null, but target must not be.
		return "Elysium".equalsIgnoreCase(converter) || ELYSIUM_TARGETS.stream().anyMatch(target::equalsIgnoreCase);
	}

	/**
	 * @return the default conversion parameters of the target format that the job's conversion
	 *         inputs lack
	 */
	public static Map<String, String> getDefaultConversionParameters(String target, String source, String inputStreamId,
			String outputStreamId, String category, String converter, Map<String, String> inputs) {
		// The target is uppercased to match the map's keys, so "step" finds the STEP defaults, and
		// an unknown target gives an empty map. The copy is needed because removeAll on the Map.of
		// view would throw UnsupportedOperationException.
		Map<String, String> defaults = new HashMap<>(DEFAULT_PARAMETERS.getOrDefault(target.toUpperCase(), Map.of()));
		// Inputs win: a default is dropped when its key is present in the inputs, whatever the
		// input's value. With no inputs, target STEP gives FixedAccuracy1 = 0.001.
		defaults.keySet().removeAll(inputs.keySet());
		return defaults;
	}
}
