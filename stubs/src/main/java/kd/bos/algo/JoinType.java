/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

public enum JoinType {
	INNER("INNER JOIN"), LEFT("LEFT JOIN");

	final String sql;

	JoinType(String sql) {
		this.sql = sql;
	}
}
