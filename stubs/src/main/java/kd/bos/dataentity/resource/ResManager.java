/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.dataentity.resource;

public class ResManager {
	/** Returns the text itself: the stand-in has no translations. */
	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}
}
