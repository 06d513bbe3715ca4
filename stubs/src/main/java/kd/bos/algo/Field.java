/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

public class Field {
	private final String name;

	Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
