// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in of the PLM platform's business object: a handle on an object of the in-memory
 * {@link Database}, found by id or physical id, or by type, name, revision and vault.
 */
public class BusinessObject {

	private String id;
	private String type;
	private String name;
	private String revision;
	private String vault;
	private DbObject object;

	public BusinessObject() {
	}

	public BusinessObject(String id) {
		this.id = id;
	}

	public BusinessObject(String type, String name, String revision, String vault) {
		this.type = type;
		this.name = name;
		this.revision = revision;
		this.vault = vault;
	}

	BusinessObject(DbObject object) {
		this.object = object;
	}

	private DbObject resolve(Context context) throws MatrixException {
		if (object == null) {
			Database db = context.getDatabase();
			object = (id != null) ? db.find(id) : db.find(type, name, revision, vault);
			if (object == null) {
				throw new MatrixException("business object does not exist: " + (id != null ? id : type + " " + name + " " + revision));
			}
		}
		return object;
	}

	/**
	 * Stores a new object, owned by the context's user and originated now.
	 */
	public void create(Context context, CreateParameters parameters) throws MatrixException {
		object = context.getDatabase().create(context, parameters);
	}

	/**
	 * Sets the object's state and records the state's start date.
	 */
	public void current(Context context, String state) throws MatrixException {
		context.getDatabase().setState(context, resolve(context), state);
	}

	public String getPhysicalId(Context context) throws MatrixException {
		return resolve(context).physicalId;
	}

	public void setAttributeValue(Context context, String attributeName, String value) throws MatrixException {
		context.getDatabase().setAttribute(context, resolve(context), attributeName, value);
	}

	public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
		for (Attribute attribute : attributes) {
			setAttributeValue(context, attribute.getName(), attribute.getValue());
		}
	}

	public String getTypeName(Context context) throws MatrixException {
		return resolve(context).type;
	}

	public String getName(Context context) throws MatrixException {
		return resolve(context).name;
	}

	public String getRevision() {
		return object != null ? object.revision : revision;
	}

	/**
	 * @return one selected object per id (an id or a physical id), in the order of the ids
	 * @throws MatrixException when an id names no object
	 */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, StringList ids, StringList selects,
			boolean withPrevious) throws MatrixException {
		return context.getDatabase().select(ids, selects);
	}
}
