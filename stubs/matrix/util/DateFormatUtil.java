// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.util;

import java.text.SimpleDateFormat;

import matrix.db.Context;

/**
 * Stand-in of the PLM platform's date format helper.
 */
public class DateFormatUtil {

	/**
	 * @return a new formatter of the database's date format
	 */
	public static SimpleDateFormat initDateFormat(Context context) {
		return new SimpleDateFormat(context.getDatabase().getDateFormat());
	}
}
