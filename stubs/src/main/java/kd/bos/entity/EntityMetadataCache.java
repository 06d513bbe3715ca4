/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.entity;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String number) {
		return new MainEntityType(number);
	}
}
