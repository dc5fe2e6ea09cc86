// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in part of the PLM platform: one business object stored in the in-memory
 * {@link Database}, with its basics, attributes, state start dates, files and the other select
 * values put in for it by the host.
 */
public class DbObject {

	private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\[(.+)\\]");
	private static final Pattern STATE_START = Pattern.compile("state\\[(.+)\\]\\.start");
	private static final Pattern FORMAT = Pattern.compile("format\\[([^\\]]+)\\](\\.file\\.(name|size))?");

	final long sequence;
	final String id;
	final String physicalId;
	final String type;
	final String name;
	final String revision;
	final String vault;
	String owner = "";
	String originated = "";
	String description = "";
	String current = "";
	final Map<String, String> attributes = new LinkedHashMap<>();
	final Map<String, String> stateStarts = new HashMap<>();
	/** format to its files, each file as {name, size, site} */
	private final Map<String, List<String[]>> files = new LinkedHashMap<>();
	private final Map<String, List<String>> heldData = new HashMap<>();

	DbObject(long sequence, String id, String physicalId, String type, String name, String revision, String vault) {
		this.sequence = sequence;
		this.id = id;
		this.physicalId = physicalId;
		this.type = type;
		this.name = name;
		this.revision = revision;
		this.vault = vault;
	}

	public String getPhysicalId() {
		return physicalId;
	}

	public String getName() {
		return name;
	}

	public DbObject attribute(String attributeName, String value) {
		attributes.put(attributeName, value);
		return this;
	}

	/** Holds the values of any other select expression (relationship paths, kinds, interfaces). */
	public DbObject select(String expression, String... values) {
		heldData.put(expression, List.of(values));
		return this;
	}

	public DbObject file(String format, String fileName, long size, String site) {
		files.computeIfAbsent(format, f -> new ArrayList<>()).add(new String[] { fileName, Long.toString(size), site });
		return this;
	}

	/** @return the files of a format given by name, or by its 1-based rank; null when none */
	List<String[]> files(String format) {
		if (files.containsKey(format)) {
			return files.get(format);
		}
		if (format.matches("\\d+")) {
			int rank = Integer.parseInt(format);
			List<List<String[]>> all = new ArrayList<>(files.values());
			return rank >= 1 && rank <= all.size() ? all.get(rank - 1) : null;
		}
		return null;
	}

	/** @return the site that stores a file of a format (name or rank), or null when there is no such file */
	public String siteOf(String format, String fileName) {
		List<String[]> formatFiles = files(format);
		return formatFiles == null ? null
				: formatFiles.stream().filter(file -> file[0].equals(fileName)).map(file -> file[2]).findFirst().orElse(null);
	}

	/** @return the values of a select expression on this object, empty when it has none */
	List<String> values(String expression) {
		switch (expression) {
		case "id": return List.of(id);
		case "physicalid": return List.of(physicalId);
		case "type": return List.of(type);
		case "name": return List.of(name);
		case "revision": return List.of(revision);
		case "current": return List.of(current);
		case "owner": return List.of(owner);
		case "originated": return List.of(originated);
		case "description": return List.of(description);
		default:
		}
		Matcher matcher = ATTRIBUTE.matcher(expression);
		if (matcher.matches() && attributes.containsKey(matcher.group(1))) {
			return List.of(attributes.get(matcher.group(1)));
		}
		matcher = STATE_START.matcher(expression);
		if (matcher.matches()) {
			String start = stateStarts.get(matcher.group(1));
			return start == null ? List.of() : List.of(start);
		}
		matcher = FORMAT.matcher(expression);
		if (matcher.matches()) {
			List<String[]> formatFiles = files(matcher.group(1));
			if (matcher.group(3) == null) {
				return List.of(formatFiles == null ? "FALSE" : "TRUE");
			}
			int field = "name".equals(matcher.group(3)) ? 0 : 1;
			List<String> values = new ArrayList<>();
			if (formatFiles != null) {
				formatFiles.forEach(file -> values.add(file[field]));
			}
			return values;
		}
		return heldData.getOrDefault(expression, List.of());
	}
}
