/*
 * Lets a Tab ask whether its connection is alive and close it.
 */
package jp.talrovo.tamterm.tab;

public interface TabCommonListener {
	public boolean isAlive();
	public void close();
}
