package kd.mpscmm.msbd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * A fresh in-memory database for each test, holding the shipped tables and the rows the test inserts.
 */
public class TestDB {
	private static int count;

	public static void reset(String... sqls) {
		// A new database name per reset gives each test a fresh database. DB_CLOSE_DELAY=-1 keeps
		// H2's in-memory database alive between connections.
		System.setProperty("kd.db.url", "jdbc:h2:mem:test" + (++count) + ";DB_CLOSE_DELAY=-1");
		for (String sql : sqls) {
			exec(sql);
		}
	}

	public static void exec(String sql, Object... params) {
		DB.execute(DBRoute.of("test"), sql, params);
	}

	/** The first column of each row, as text. */
	public static List<String> column(String sql) {
		return DB.query(DBRoute.of("test"), sql, rs -> {
			List<String> values = new ArrayList<>();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return values;
		});
	}
}
