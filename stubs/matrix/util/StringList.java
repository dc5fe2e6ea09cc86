// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.util;

import java.util.ArrayList;

/**
 * Stand-in of the PLM platform's list of strings.
 */
public class StringList extends ArrayList<String> {

	public StringList() {
		super();
	}

	public StringList(int initialCapacity) {
		super(initialCapacity);
	}
}
