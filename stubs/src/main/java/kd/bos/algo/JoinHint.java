/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.algo;

/** How the engine may run a join; the stand-in's SQL join takes no hint. */
public class JoinHint {
	public void setNullAsZero(boolean nullAsZero) {
	}
}
