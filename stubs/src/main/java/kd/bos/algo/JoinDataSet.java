/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
	private final String left;
	private final String right;
	private final JoinType type;
	private final List<String> on = new ArrayList<>();
	private final List<String> fields = new ArrayList<>();

	JoinDataSet(String left, String right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	public JoinDataSet hint(JoinHint hint) {
		return this;
	}

	public JoinDataSet on(String leftField, String rightField) {
		on.add("a." + leftField + " = b." + rightField);
		return this;
	}

	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		for (String field : leftFields) {
			fields.add("a." + field + " AS " + field);
		}
		for (String field : rightFields) {
			fields.add("b." + field + " AS " + field);
		}
		return this;
	}

	public DataSet finish() {
		return new DataSet("SELECT " + String.join(", ", fields) + " FROM (" + left + ") a " + type.sql + " (" + right
				+ ") b ON " + String.join(" AND ", on));
	}
}
