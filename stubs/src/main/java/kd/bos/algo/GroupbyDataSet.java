/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

public class GroupbyDataSet {
	private final String sql;
	private final String fields;
	private String aggregates = "";

	GroupbyDataSet(String sql, String[] fields) {
		this.sql = sql;
		this.fields = String.join(", ", fields);
	}

	/** Counts the rows of each group, in a field named count. */
	public GroupbyDataSet count() {
		aggregates += ", COUNT(*) AS count";
		return this;
	}

	public DataSet finish() {
		return new DataSet("SELECT " + fields + aggregates + " FROM (" + sql + ") t GROUP BY " + fields);
	}
}
