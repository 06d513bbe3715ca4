/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

public class RowMetaFactory {
	public static RowMeta createRowMeta(String[] names, DataType[] types) {
		return new RowMeta(names, types);
	}
}
