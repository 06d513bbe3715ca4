/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.db.tx;

public class TX {
	/** Joins the thread's transaction, or begins one on the thread's connection. */
	public static TXHandle required(String name) {
		return TXHandle.begin();
	}
}
