/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Every route goes to one JDBC database: system property kd.db.url (default an H2 in-memory database).
 * Each thread has its own connection; on the first connection to a database the table scripts
 * dbscript/bos.sql and dbscript/msbd.sql are run.
 */
public class DB {
	private static final String DEFAULT_URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
	private static final String[] SCRIPTS = { "dbscript/bos.sql", "dbscript/msbd.sql" };
	private static final Set<String> INITIALIZED = new HashSet<>();
	private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
	private static final ThreadLocal<String> CONNECTION_URL = new ThreadLocal<>();

	/** The thread's connection to the database of kd.db.url (stand-in plumbing, shared with kd.bos.algo and TX). */
	public static Connection getConnection() throws SQLException {
		String url = System.getProperty("kd.db.url", DEFAULT_URL);
		Connection conn = CONNECTION.get();
		if (conn == null || conn.isClosed() || !url.equals(CONNECTION_URL.get())) {
			conn = DriverManager.getConnection(url, "sa", "");
			synchronized (INITIALIZED) {
				if (INITIALIZED.add(url)) {
					try (Statement st = conn.createStatement()) {
						for (String script : SCRIPTS) {
							st.execute("RUNSCRIPT FROM 'classpath:/" + script + "' CHARSET 'UTF-8'");
						}
					}
				}
			}
			CONNECTION.set(conn);
			CONNECTION_URL.set(url);
		}
		return conn;
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, new Object[0], handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			return handler.handle(rs);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(sql + ": " + e.getMessage(), e);
		}
	}

	public static int execute(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(sql + ": " + e.getMessage(), e);
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			for (Object[] params : paramsList) {
				setParams(ps, params);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException(sql + ": " + e.getMessage(), e);
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return new DataSet(sql);
	}

	public static long[] genGlobalLongIds(int count) {
		return query(DBRoute.of("sys"), "SELECT NEXT VALUE FOR KD_ID_SEQ FROM SYSTEM_RANGE(1, " + count + ")", rs -> {
			long[] ids = new long[count];
			for (int i = 0; rs.next(); i++) {
				ids[i] = rs.getLong(1);
			}
			return ids;
		});
	}

	public static String[] genStringIds(String tableName, int count) {
		long[] ids = genGlobalLongIds(count);
		String[] stringIds = new String[count];
		for (int i = 0; i < count; i++) {
			stringIds[i] = Long.toString(ids[i], 36).toUpperCase();
		}
		return stringIds;
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(sql);
		setParams(ps, params);
		return ps;
	}

	private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}
}
