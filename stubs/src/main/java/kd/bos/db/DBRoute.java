/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.db;

/** A database route: in the stand-in every route goes to the one database of kd.db.url. */
public class DBRoute {
	private final String name;

	private DBRoute(String name) {
		this.name = name;
	}

	public static DBRoute of(String name) {
		return new DBRoute(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
