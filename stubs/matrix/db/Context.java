// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Stand-in of the PLM platform's session: one user (who can be switched to the system user and
 * back) on one in-memory {@link Database} and its vault, with a transaction whose abort undoes the
 * changes made through this context since it started.
 */
public class Context {

	private final Database database;
	private final Deque<String> users = new ArrayDeque<>();
	private List<Runnable> undoLog;

	public Context(Database database, String user) {
		this.database = database;
		users.push(user);
	}

	public Database getDatabase() {
		return database;
	}

	public String getUser() {
		return users.peek();
	}

	public String getVault() {
		return database.getVault();
	}

	/**
	 * @return a new context on the same database and user, for another thread
	 */
	public Context getFrameContext() {
		return new Context(database, users.getLast());
	}

	public void pushUser(String user) {
		users.push(user);
	}

	/**
	 * @return false when no user was pushed
	 */
	public boolean popUser() {
		if (users.size() == 1) {
			return false;
		}
		users.pop();
		return true;
	}

	public boolean isTransactionActive() {
		return undoLog != null;
	}

	public void start(boolean update) throws MatrixException {
		if (undoLog != null) {
			throw new MatrixException("a transaction is already active");
		}
		undoLog = new ArrayList<>();
	}

	public void commit() throws MatrixException {
		undoLog = null;
	}

	public void abort() throws MatrixException {
		if (undoLog != null) {
			synchronized (database) {
				for (int i = undoLog.size() - 1; i >= 0; i--) {
					undoLog.get(i).run();
				}
			}
		}
		undoLog = null;
	}

	/** Records how to undo a change, when a transaction is active. */
	void changed(Runnable undo) {
		if (undoLog != null) {
			undoLog.add(undo);
		}
	}
}
