/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/** A transaction on the thread's connection: the outermost close commits it, or rolls it back once marked. */
public class TXHandle implements AutoCloseable {
	private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
	private static final ThreadLocal<boolean[]> ROLLBACK = ThreadLocal.withInitial(() -> new boolean[1]);

	static TXHandle begin() {
		try {
			if (DEPTH.get()[0]++ == 0) {
				DB.getConnection().setAutoCommit(false);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return new TXHandle();
	}

	public void markRollback() {
		ROLLBACK.get()[0] = true;
	}

	@Override
	public void close() {
		if (--DEPTH.get()[0] > 0) {
			return;
		}
		try {
			Connection conn = DB.getConnection();
			if (ROLLBACK.get()[0]) {
				conn.rollback();
			} else {
				conn.commit();
			}
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			ROLLBACK.get()[0] = false;
		}
	}
}
