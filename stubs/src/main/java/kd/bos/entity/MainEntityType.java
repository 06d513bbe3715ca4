/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;

/** An entity whose rows stand flattened, one row per entry line, in table t_<number>. */
public class MainEntityType {
	private final String name;

	MainEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAppId() {
		return name.substring(0, Math.max(name.indexOf('_'), 0));
	}

	public String getAlias() {
		return "t_" + name;
	}

	/** The property of that column of the entity's table, null when there is none. */
	public IDataEntityProperty findProperty(String property) {
		String sql = "SELECT " + property + " FROM " + getAlias() + " WHERE 1=0";
		try (PreparedStatement ps = DB.getConnection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			Class<?> type = Class.forName(rs.getMetaData().getColumnClassName(1));
			return () -> type;
		} catch (Exception e) {
			return null;
		}
	}
}
