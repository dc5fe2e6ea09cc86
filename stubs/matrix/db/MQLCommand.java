// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * Stand-in of the PLM platform's MQL command, on the in-memory {@link Database}. It understands
 * only the commands the library sends, and answers false with an error to any other:
 * <ul>
 * <li>{@code list site}: a site name a line;</li>
 * <li>{@code print page NAME select content dump}: the page's content;</li>
 * <li>{@code temp query bus TYPE NAME REV vault V where CLAUSE [orderby [-]SEL] [limit N] select S... dump json},
 * CLAUSE being conditions {@code SEL matchlist 'v1 v2' 'sep'} joined by {@code &&}: a JSON array of
 * {@code {"type","name","revision","selectdata":{SEL: first value}}}.</li>
 * </ul>
 * {@code $1}, {@code $2}... are replaced by the arguments.
 */
public class MQLCommand {

	private String result = "";
	private String error = "";

	public void open(Context context) {
	}

	public void close(Context context) {
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}

	public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
		// Arguments are pasted into the command as plain text here, so one that holds a space or a
		// quote is split into several words unless the command itself quotes its $n. The platform
		// passes each argument as a single value.
		for (int i = args.length; i >= 1; i--) {
			command = command.replace("$" + i, args[i - 1]);
		}
		result = "";
		error = "";
		List<String> words = tokens(command);
		Database db = context.getDatabase();
		if (words.equals(List.of("list", "site"))) {
			result = String.join("\n", db.sites());
		} else if (words.size() == 6 && words.get(0).equals("print") && words.get(1).equals("page")
				&& words.subList(3, 6).equals(List.of("select", "content", "dump"))) {
			result = db.page(words.get(2));
			if (result == null) {
				result = "";
				error = "page '" + words.get(2) + "' does not exist";
			}
		} else if (words.size() > 8 && words.subList(0, 3).equals(List.of("temp", "query", "bus")) && words.get(6).equals("vault")) {
			synchronized (db) {
				query(db, words);
			}
		} else {
			error = "unsupported command: " + command;
		}
		return error.isEmpty();
	}

	private void query(Database db, List<String> words) {
		List<String> where = new ArrayList<>();
		List<String> selects = new ArrayList<>();
		String orderBy = null;
		int limit = Integer.MAX_VALUE;
		List<String> current = null;
		for (int i = 8; i < words.size(); i++) {
			String word = words.get(i);
			if (word.equals("where")) {
				current = where;
			} else if (word.equals("select")) {
				current = selects;
			} else if (word.equals("orderby") && i + 1 < words.size()) {
				orderBy = words.get(++i);
			} else if (word.equals("limit") && i + 1 < words.size()) {
				limit = Integer.parseInt(words.get(++i));
			} else if (word.equals("dump") && i + 1 < words.size() && words.get(i + 1).equals("json")) {
				i++;
			} else if (current != null) {
				current.add(word);
			} else {
				error = "unexpected word: " + word;
				return;
			}
		}
		List<DbObject> found = new ArrayList<>();
		for (DbObject object : db.objects()) {
			if (matches(words.get(3), object.type) && matches(words.get(4), object.name) && matches(words.get(5), object.revision)
					&& matches(words.get(7), object.vault)) {
				Boolean kept = where(db, object, where);
				if (kept == null) {
					return;
				}
				if (kept) {
					found.add(object);
				}
			}
		}
		if (orderBy != null) {
			String key = orderBy.startsWith("-") ? orderBy.substring(1) : orderBy;
			Comparator<DbObject> order = key.equals("originated") ? Comparator.comparingLong(o -> o.sequence)
					: Comparator.comparing(o -> String.join(",", db.selected(o, List.of(key)).get(key)));
			found.sort(orderBy.startsWith("-") ? order.reversed() : order);
		}
		JsonArrayBuilder answer = Json.createArrayBuilder();
		found.stream().limit(limit).forEach(object -> {
			JsonObjectBuilder data = Json.createObjectBuilder();
			for (Map.Entry<String, List<String>> entry : db.selected(object, selects).entrySet()) {
				data.add(entry.getKey(), entry.getValue().isEmpty() ? "" : entry.getValue().get(0));
			}
			answer.add(Json.createObjectBuilder().add("type", object.type).add("name", object.name)
					.add("revision", object.revision).add("selectdata", data));
		});
		result = answer.build().toString();
	}

	private static boolean matches(String pattern, String value) {
		return pattern.equals("*") || pattern.equals(value);
	}

	/** @return whether the object meets every condition, null (with the error set) on a clause it does not know */
	private Boolean where(Database db, DbObject object, List<String> clause) {
		for (int i = 0; i < clause.size(); i += 5) {
			List<String> condition = clause.subList(i, Math.min(i + 4, clause.size()));
			if (condition.size() < 4 || !condition.get(1).equals("matchlist") || (i + 4 < clause.size() && !clause.get(i + 4).equals("&&"))) {
				error = "unsupported where clause: " + String.join(" ", clause);
				return null;
			}
			List<String> accepted = Arrays.asList(condition.get(2).split(java.util.regex.Pattern.quote(condition.get(3))));
			if (db.selected(object, List.of(condition.get(0))).get(condition.get(0)).stream().noneMatch(accepted::contains)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits a command into words at spaces, parentheses and ';', keeping quoted text and
	 * bracketed select expressions whole (quotes removed).
	 */
	private static List<String> tokens(String command) {
		List<String> words = new ArrayList<>();
		StringBuilder word = new StringBuilder();
		boolean inWord = false;
		boolean quoted = false;
		int brackets = 0;
		for (char c : command.toCharArray()) {
			if (quoted) {
				if (c == '\'') {
					quoted = false;
				} else {
					word.append(c);
				}
			} else if (c == '\'' && brackets == 0) {
				quoted = true;
				inWord = true;
			} else if (brackets == 0 && (Character.isWhitespace(c) || c == '(' || c == ')' || c == ';')) {
				if (inWord) {
					words.add(word.toString());
					word.setLength(0);
					inWord = false;
				}
			} else {
				brackets += (c == '[') ? 1 : (c == ']') ? -1 : 0;
				word.append(c);
				inWord = true;
			}
		}
		if (inWord) {
			words.add(word.toString());
		}
		return words;
	}
}
