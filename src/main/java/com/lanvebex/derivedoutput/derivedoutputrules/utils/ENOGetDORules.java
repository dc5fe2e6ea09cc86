package com.lanvebex.derivedoutput.derivedoutputrules.utils;

import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the derived output (DO) rules from their page object in the database, and finds the
 * rule that fits a conversion.
 */
public class ENOGetDORules {

	private static final Logger _log = LoggerFactory.getLogger(ENOGetDORules.class);

	/** The page object whose content is the JSON array of the DO rules. */
	public static final String DO_RULES_PAGE = "ENODerivedOutputRules";
	/**
	 * Rules naming this converter are always read, and it is the converter whose jobs the service
	 * takes by default.
	 */
	public static final String PLATFORM_CONVERTER = "3DEXPERIENCE";

	/**
	 * Reads the DO rules of a target format and a source type, among a comma-separated list of
	 * rule ids ("" matches any). The rules of the platform's converter are always read, those
	 * of a partner converter and those naming no converter only when asked.
	 *
	 * @throws MatrixException when the DO rules page cannot be read
	 */
	public List<DerivedOutputRule> getderivedformatrules(Context ctx, String format, String srcType, String routeList,
			boolean withPartnerConverters, boolean withoutConverter) throws MatrixException {
		MQLCommand mql = new MQLCommand();
		// The page name is passed as $1, not pasted into the command. A failed command throws with
		// the MQL error.
		if (!mql.executeCommand(ctx, "print page $1 select content dump", DO_RULES_PAGE)) {
			throw new MatrixException(mql.getError());
		}
		JsonArray page;
		try {
			// Bad JSON, or content that is not an array, such as a JSON object, is turned into a
			// MatrixException.
			page = Json.createReader(new StringReader(mql.getResult())).readArray();
		} catch (JsonException | IllegalStateException e) {
			throw new MatrixException("DO rules page " + DO_RULES_PAGE + " is not a JSON array: " + e.getMessage());
		}
		List<DerivedOutputRule> rules = new ArrayList<>(page.size());
		for (JsonValue value : page) {
			// Every element must be a JSON object, or asJsonObject throws ClassCastException.
			DerivedOutputRule rule = new DerivedOutputRule(value.asJsonObject());
			String converter = rule.getConverter();
			// Converter "" is read only with withoutConverter, and any other non-platform name
			// only with withPartnerConverters.
			boolean converterAsked = PLATFORM_CONVERTER.equals(converter) || (converter.isEmpty() ? withoutConverter : withPartnerConverters);
			// Target and source type are compared ignoring case. A null or "" filter matches any
			// rule.
			if (converterAsked && anyOrEqual(format, rule.getTarget()) && anyOrEqual(srcType, rule.getSourceType())
					&& anyOrListed(routeList, rule.getRuleId())) {
				rules.add(rule);
			}
		}
		_log.debug("{} of {} DO rules read for format={}, srcType={}, routeList={}", rules.size(), page.size(), format, srcType, routeList);
		return rules;
	}

	/**
	 * @return the DO rules of a target format, a source type and a rule id list, whatever their
	 *         converter, as a JSON array
	 */
	public String getderivedformatrulesAsJson(Context ctx, String format, String srcType, String routeList) throws MatrixException {
		JsonArrayBuilder json = Json.createArrayBuilder();
		// Both flags are true, so rules of every converter, and those naming none, are listed.
		getderivedformatrules(ctx, format, srcType, routeList, true, true).forEach(rule -> json.add(rule.toJson()));
		return json.build().toString();
	}

	public static DerivedOutputRule getTheRightRule(List<DerivedOutputRule> rules, String source, String target, String category,
			String converter, String option, String usage) {
		// No rule id filter and no family type map.
		return getTheRightRule(rules, source, target, category, converter, option, usage, "", null);
	}

	/**
	 * Finds the first rule whose source list holds the source, and whose target, category,
	 * converter, part extension (option) and source type (usage) are those asked, among the
	 * comma-separated rule ids drID; with a family type map, the rule's sub type must be one of
	 * its types. A null or "" argument matches any.
	 *
	 * @return the rule, or null when none matches
	 */
	public static DerivedOutputRule getTheRightRule(List<DerivedOutputRule> rules, String source, String target, String category,
			String converter, String option, String usage, String drID, Map<String, String> familyTypeMap) {
		// The first match in page order wins, so the order of the rules page sets priority.
		for (DerivedOutputRule rule : rules) {
			// Source entries are split on commas without trimming and compared ignoring case.
			if ((UIUtil.isNullOrEmpty(source) || Arrays.stream(rule.getSource().split(",")).anyMatch(source::equalsIgnoreCase))
					&& anyOrEqual(target, rule.getTarget()) && anyOrEqual(category, rule.getCategory())
					&& anyOrEqual(converter, rule.getConverter()) && anyOrEqual(option, rule.getPartExtension())
					&& anyOrEqual(usage, rule.getSourceType())
					&& anyOrListed(drID, rule.getRuleId())
					&& (familyTypeMap == null || familyTypeMap.isEmpty() || familyTypeMap.containsValue(rule.getSubType()))) {
				return rule;
			}
		}
		_log.debug("no DO rule for source={}, target={}, category={}, converter={}", source, target, category, converter);
		return null;
	}

	/** @return true when the comma-separated rule id list is empty or holds the rule id */
	private static boolean anyOrListed(String ruleIds, String ruleId) {
		// Spaces around commas are dropped, so "A, B" lists "B". Unlike anyOrEqual, ids are
		// compared case-sensitively.
		return UIUtil.isNullOrEmpty(ruleIds) || Arrays.asList(ruleIds.split("\\s*,\\s*")).contains(ruleId);
	}

	private static boolean anyOrEqual(String wanted, String value) {
		// A null or "" wanted value matches anything. A null value never equals a non-empty wanted
		// one.
		return UIUtil.isNullOrEmpty(wanted) || wanted.equalsIgnoreCase(value);
	}
}
