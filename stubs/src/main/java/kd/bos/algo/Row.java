/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
	private final Map<String, Object> values = new LinkedHashMap<>();

	Row(String[] names, Object[] values) {
		for (int i = 0; i < names.length; i++) {
			this.values.put(names[i], values[i]);
		}
	}

	public Object get(String name) {
		return values.get(name.toLowerCase());
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
