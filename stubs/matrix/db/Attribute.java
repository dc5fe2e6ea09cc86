// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

/**
 * Stand-in of the PLM platform's attribute value: an attribute type and its value.
 */
public class Attribute {

	private final AttributeType type;
	private final String value;

	public Attribute(AttributeType type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return type.getName();
	}

	public String getValue() {
		return value;
	}
}
