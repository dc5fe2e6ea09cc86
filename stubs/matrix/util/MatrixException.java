// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.util;

/**
 * Stand-in of the PLM platform's checked database exception (the platform itself is not shipped
 * here; see stubs/ in the README).
 */
public class MatrixException extends Exception {

	public MatrixException(String message) {
		super(message);
	}
}
