/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

/**
 * Turns a FilterCondition into an SQL expression over the entity's flattened table:
 * each field goes by its plain name (the part after the last dot), values always quoted.
 */
public class FilterBuilder {
	private final FilterCondition condition;
	private String filter = "";

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.condition = condition;
	}

	public void buildFilter(boolean ignoreRight) {
		StringBuilder sb = new StringBuilder();
		for (SimpleFilterRow row : condition.getFilterRow()) {
			if (sb.length() > 0) {
				sb.append("or".equalsIgnoreCase(row.getLogic()) ? " OR " : " AND ");
			}
			String field = row.getFieldName();
			sb.append(field.substring(field.lastIndexOf('.') + 1)).append(' ').append(row.getCompareType())
					.append(" '").append(row.getValue() == null ? "" : row.getValue().replace("'", "''")).append('\'');
		}
		filter = sb.toString();
	}

	public String getFilterString() {
		return filter;
	}

	public String getFilterStringDesc() {
		return filter;
	}
}
