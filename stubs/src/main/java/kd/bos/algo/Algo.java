/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class Algo {
	private static final AtomicInteger TABLES = new AtomicInteger();

	public static Algo create(String algoKey) {
		return new Algo();
	}

	/** Writes the rows into a temporary table of the thread's connection, and reads them from there. */
	public DataSet createDataSet(Iterable<Object[]> rows, RowMeta rowMeta) {
		String table = "ALGO_" + TABLES.incrementAndGet();
		Field[] fields = rowMeta.getFields();
		List<String> columns = new ArrayList<>();
		List<String> marks = new ArrayList<>();
		for (int i = 0; i < fields.length; i++) {
			columns.add(fields[i].getName() + " " + rowMeta.types[i].sqlType);
			marks.add("?");
		}
		DB.execute(DBRoute.of("algo"), "CREATE LOCAL TEMPORARY TABLE " + table + " (" + String.join(", ", columns)
				+ ") TRANSACTIONAL", new Object[0]);
		List<Object[]> params = new ArrayList<>();
		rows.forEach(params::add);
		DB.executeBatch(DBRoute.of("algo"), "INSERT INTO " + table + " VALUES (" + String.join(", ", marks) + ")", params);
		return new DataSet("SELECT * FROM " + table);
	}
}
