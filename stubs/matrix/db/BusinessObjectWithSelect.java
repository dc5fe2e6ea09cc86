// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

/**
 * Stand-in of the PLM platform's business object with the values of the expressions selected on
 * it.
 */
public class BusinessObjectWithSelect extends BusinessObject {

	private final Map<String, List<String>> selectData;

	BusinessObjectWithSelect(DbObject object, Map<String, List<String>> selectData) {
		super(object);
		this.selectData = selectData;
	}

	/**
	 * @return the first value of a selected expression, or "" when it has none
	 */
	public String getSelectData(String expression) {
		List<String> values = selectData.get(expression);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	/**
	 * @return all the values of a selected expression, an empty list when it has none
	 */
	public StringList getSelectDataList(String expression) {
		StringList values = new StringList();
		values.addAll(selectData.getOrDefault(expression, List.of()));
		return values;
	}

	/**
	 * @return a new map of every selected expression to its first value
	 */
	public Map<String, String> getSelectData() {
		Map<String, String> data = new HashMap<>();
		selectData.keySet().forEach(expression -> data.put(expression, getSelectData(expression)));
		return data;
	}
}
