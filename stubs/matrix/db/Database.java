// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in of the PLM platform's database: a plain in-memory store of business objects, pages
 * and sites in one vault, shared by all the contexts opened on it (and so by their threads).
 * The host's part (objects with their select values and files, pages, sites) is put in through
 * {@link #add}, {@link #putPage} and {@link #addSite}.
 */
public class Database {

	private final String vault;
	private final String dateFormat = "MM/dd/yyyy hh:mm:ss a";
	private final Map<String, DbObject> objects = new LinkedHashMap<>();
	private final Map<String, DbObject> byPhysicalId = new HashMap<>();
	private final Map<String, String> pages = new HashMap<>();
	private final List<String> sites = new ArrayList<>();
	private long sequence;

	public Database(String vault) {
		this.vault = vault;
	}

	public String getVault() {
		return vault;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	/** Puts in an object of the vault, as the host would hold it. */
	public synchronized DbObject add(String type, String name, String revision) {
		return store(type, name, revision, vault);
	}

	private DbObject store(String type, String name, String revision, String inVault) {
		sequence++;
		DbObject object = new DbObject(sequence, "20496." + sequence, UUID.randomUUID().toString().replace("-", "").toUpperCase(),
				type, name, revision, inVault);
		object.originated = now();
		objects.put(object.id, object);
		byPhysicalId.put(object.physicalId, object);
		return object;
	}

	public synchronized void addSite(String site) {
		sites.add(site);
	}

	public synchronized void putPage(String pageName, String content) {
		pages.put(pageName, content);
	}

	synchronized List<String> sites() {
		return new ArrayList<>(sites);
	}

	synchronized String page(String pageName) {
		return pages.get(pageName);
	}

	/** @return the object of an id or a physical id, or null */
	public synchronized DbObject find(String id) {
		DbObject object = objects.get(id);
		return object != null ? object : byPhysicalId.get(id);
	}

	synchronized DbObject find(String type, String name, String revision, String inVault) {
		return objects.values().stream().filter(o -> o.type.equals(type) && o.name.equals(name)
				&& o.revision.equals(revision) && o.vault.equals(inVault)).findFirst().orElse(null);
	}

	synchronized List<DbObject> objects() {
		return new ArrayList<>(objects.values());
	}

	private String now() {
		return new SimpleDateFormat(dateFormat).format(new Date());
	}

	synchronized DbObject create(Context context, CreateParameters parameters) throws MatrixException {
		if (find(parameters.type, parameters.name, parameters.revision, parameters.vault) != null) {
			throw new MatrixException("business object already exists: " + parameters.type + " " + parameters.name + " " + parameters.revision);
		}
		DbObject created = store(parameters.type, parameters.name, parameters.revision, parameters.vault);
		created.owner = context.getUser();
		parameters.attributes.forEach(a -> created.attributes.put(a.getName(), a.getValue()));
		context.changed(() -> {
			objects.remove(created.id);
			byPhysicalId.remove(created.physicalId);
		});
		return created;
	}

	synchronized void setState(Context context, DbObject object, String state) {
		String previous = object.current;
		String previousStart = object.stateStarts.get(state);
		object.current = state;
		object.stateStarts.put(state, now());
		context.changed(() -> {
			object.current = previous;
			if (previousStart == null) {
				object.stateStarts.remove(state);
			} else {
				object.stateStarts.put(state, previousStart);
			}
		});
	}

	synchronized void setAttribute(Context context, DbObject object, String attributeName, String value) {
		String previous = object.attributes.put(attributeName, value);
		context.changed(() -> {
			if (previous == null) {
				object.attributes.remove(attributeName);
			} else {
				object.attributes.put(attributeName, previous);
			}
		});
	}

	synchronized BusinessObjectWithSelectList select(StringList ids, StringList selects) throws MatrixException {
		BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
		for (String id : ids) {
			DbObject object = find(id);
			if (object == null) {
				throw new MatrixException("business object does not exist: " + id);
			}
			list.add(new BusinessObjectWithSelect(object, selected(object, selects)));
		}
		return list;
	}

	synchronized Map<String, List<String>> selected(DbObject object, List<String> selects) {
		Map<String, List<String>> data = new LinkedHashMap<>();
		selects.forEach(expression -> data.put(expression, object.values(expression)));
		return data;
	}
}
