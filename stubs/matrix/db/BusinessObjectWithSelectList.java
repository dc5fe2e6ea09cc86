// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

import java.util.ArrayList;

/**
 * Stand-in of the PLM platform's list of selected business objects, in the order asked.
 */
public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {

	public BusinessObjectWithSelect getElement(int index) {
		return get(index);
	}
}
