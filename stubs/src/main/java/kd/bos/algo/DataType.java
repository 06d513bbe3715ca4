/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

/** A field type, as the SQL type of the stand-in's database. */
public class DataType {
	public static final DataType StringType = new DataType("VARCHAR");
	public static final DataType LongType = new DataType("BIGINT");
	public static final DataType BigDecimalType = new DataType("DECFLOAT");
	public static final DataType BooleanType = new DataType("BOOLEAN");

	final String sqlType;

	private DataType(String sqlType) {
		this.sqlType = sqlType;
	}
}
