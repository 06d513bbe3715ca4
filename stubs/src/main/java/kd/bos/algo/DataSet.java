/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.db.DB;

/**
 * A DataSet is an SQL query on the stand-in's database; each operation wraps it in another query,
 * and kd.bos.algo expressions are SQL expressions. It is read when iterated.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
	final String sql;

	public DataSet(String sql) {
		this.sql = sql;
	}

	private DataSet wrap(String select, String tail) {
		return new DataSet("SELECT " + select + " FROM (" + sql + ") t" + tail);
	}

	public DataSet filter(String expr) {
		return wrap("*", " WHERE " + expr);
	}

	public DataSet where(String expr) {
		return filter(expr);
	}

	public DataSet union(DataSet other) {
		return new DataSet("SELECT * FROM (" + sql + ") t UNION ALL SELECT * FROM (" + other.sql + ") u");
	}

	public DataSet addField(String expr, String alias) {
		return wrap("t.*, " + expr + " AS " + alias, "");
	}

	public DataSet distinct() {
		return wrap("DISTINCT *", "");
	}

	public DataSet select(String... fields) {
		return wrap(String.join(", ", fields), "");
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(sql, fields);
	}

	public JoinDataSet join(DataSet other, JoinType type) {
		return new JoinDataSet(sql, other.sql, type);
	}

	public DataSet copy() {
		return new DataSet(sql);
	}

	public RowMeta getRowMeta() {
		try (PreparedStatement ps = DB.getConnection().prepareStatement("SELECT * FROM (" + sql + ") t WHERE 1=0");
				ResultSet rs = ps.executeQuery()) {
			return new RowMeta(names(rs.getMetaData()), null);
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}

	@Override
	public Iterator<Row> iterator() {
		// Each call reruns the query and reads every row into memory, so this stub can be iterated
		// again; a Cosmic DataSet is used up by one pass.
		try (PreparedStatement ps = DB.getConnection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			String[] names = names(rs.getMetaData());
			List<Row> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] values = new Object[names.length];
				for (int i = 0; i < names.length; i++) {
					values[i] = rs.getObject(i + 1);
				}
				rows.add(new Row(names, values));
			}
			return rows.iterator();
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}

	private static String[] names(ResultSetMetaData meta) throws SQLException {
		String[] names = new String[meta.getColumnCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = meta.getColumnLabel(i + 1).toLowerCase();
		}
		return names;
	}

	/**
	 * Empty here, since iterator() already closes its statement; a Cosmic DataSet frees its
	 * resources on close.
	 */
	@Override
	public void close() {
	}
}
