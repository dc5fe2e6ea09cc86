// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

/**
 * Stand-in of the PLM platform's attribute type: its name only.
 */
public class AttributeType {

	private final String name;

	public AttributeType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
