/*
 * Provides one shared placeholder Tab whose output is discarded, whose input is an unconnected
 * pipe, and whose listener is never alive.
 */
package jp.talrovo.tamterm.tab;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;

import jp.talrovo.tamterm.TamTerm;

public final class TabNull implements TabCommonListener {
	static Tab singleton = null;
	
	private TabNull(){}
	public void close() {}
	public boolean isAlive() { return false; }
	
	public static Tab connect(TamTerm term) {
		// Built on the first call only; later calls return that same Tab whatever term is given.
		if (singleton == null) singleton = new Tab(term, "", new NullOutputStream(), new PipedInputStream(), "EUC_JP", new TabNull());
		return singleton;
	}
	
	private static class NullOutputStream extends OutputStream {
		public void write(int data) throws IOException {
			// /dev/null
		}
	}
}
