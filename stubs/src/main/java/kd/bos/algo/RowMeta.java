/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

public class RowMeta {
	private final Field[] fields;
	final DataType[] types;

	RowMeta(String[] names, DataType[] types) {
		this.fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = new Field(names[i].toLowerCase());
		}
		this.types = types;
	}

	public Field[] getFields() {
		return fields;
	}
}
