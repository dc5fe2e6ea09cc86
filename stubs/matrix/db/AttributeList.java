// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

import java.util.ArrayList;

/**
 * Stand-in of the PLM platform's list of attribute values.
 */
public class AttributeList extends ArrayList<Attribute> {

	public AttributeList() {
		super();
	}

	public AttributeList(int initialCapacity) {
		super(initialCapacity);
	}
}
