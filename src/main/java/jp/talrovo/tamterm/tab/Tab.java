/*
 * Hosts one terminal session in an AWT panel: an AwtConsole driven by a VT100 emulator. The
 * private constructor builds both through setConsoleSize. The public one then wires the streams:
 * key bytes from the VT100 go through sender to os, and text decoded from is is written into the
 * VT100. Paste writes clipboard text into sender, and the listener reports and ends the
 * connection, which finished then marks as disconnected.
 */
package jp.talrovo.tamterm.tab;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;

import jp.talrovo.tam.CharactorStreamConnector;
import jp.talrovo.tam.JISconverter;
import jp.talrovo.tam.StreamConnector;
import jp.talrovo.tam.textarea.AwtConsole;
import jp.talrovo.tam.textarea.AwtKeyListener;
import jp.talrovo.tam.textarea.Console;
import jp.talrovo.tam.textarea.FinishListener;
import jp.talrovo.tam.textarea.VT100;
import jp.talrovo.tamterm.Display;
import jp.talrovo.tamterm.TamTerm;

public final class Tab extends Panel implements FinishListener {
	TamTerm term;
	String title;
	VT100 vt100;
	Console con;
	/**
	 * Carries bytes to the remote side; it stays null until the public constructor sets it, so the
	 * bottom button checks it.
	 */
	StreamConnector sender;
	StreamConnector receiver;
	/**
	 * A name ending in "(JIS)" selects JIS conversion; the part before that suffix names the
	 * charset used for reading.
	 */
	String encoding;
	TabCommonListener listener = null;
	MenuItem[] optionmenu = null;
	
	private boolean debug = false;
	
	public Tab(TamTerm term, String title, OutputStream os, InputStream is, String encoding, TabCommonListener listener) {
		// Must come first: it creates vt100, which the next lines configure.
		this(term);
		this.title = title;
		this.encoding = encoding;
		// 打った文字も貼り付けと同じ文字コードで送る
		vt100.setEncoding(encoding.endsWith("(JIS)") ? "ISO2022JP" : encoding);
		this.listener = listener;
		
		debug = term.debug;
	
		try {
			Writer writer = vt100.getWriter();
	
			sender = new StreamConnector(vt100.getInputStream(), os);
	
			if (! encoding.endsWith("(JIS)")) {
				new CharactorStreamConnector(new InputStreamReader(is, encoding), writer);
			} else {
				// For "EUC_JP(JIS)" the cut is at index 6, giving "EUC_JP" for decoding the input.
				String enc = encoding.substring(0, encoding.indexOf("(JIS)")); 
				new JISconverter(new InputStreamReader(is, enc), writer);
				
			}
		} catch (Exception ev) {
			if (debug) ev.printStackTrace();
			// On any failure the tab is still built, and the error is shown in a window together
			// with os.toString().
			Display.create(term, "TamTerm: Error", "" + ev.toString() + "\n" + os.toString());
		}
	}

	public Tab (TamTerm term, String title, OutputStream os, InputStream is, String encoding, TabCommonListener listener, MenuItem[] menu) {
		this(term, title, os, is, encoding, listener);
		optionmenu = menu;
	}

	private Tab(TamTerm term) {
		this.term = term;
		// vt100 is still null here, so this call creates it along with the console.
		setConsoleSize(80,24);
		vt100.addFinishListener(this);
	}
	
	public Dimension getPreferredSize() {
		return ((AwtConsole)con).getPreferredSize();
	}
	
	public String getTitle() {
		return title;
	}
	
	public MenuItem[] getOptionMenus() {
		return optionmenu;
	}
	
	public void requestFocus() {
		((AwtConsole)con).requestFocus();
	}
	
	public void copyToClipboard() {
		StringSelection data = new StringSelection(con.getSelectedString());
		Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
		c.setContents(data, data);
	}
	
	
	public void pasteFromClipboard() {
		try {
		    Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
		    Transferable t = c.getContents(this);
		    DataFlavor[] d = t.getTransferDataFlavors();
		    if (d == null) {
				Toolkit.getDefaultToolkit().beep();
				return;
		    }
		    
		    if (debug) {
			    System.err.println("array: " + d);
			    
			    for (int i = 0; i < d.length; i++) {
					System.err.println("Contents: " + d[i]);
				}
		    }
		    // Throws if the clipboard holds no text; that exception is caught below and only
		    // printed.
		    String buffer = (String)t.getTransferData(DataFlavor.stringFlavor);
		    if (debug) System.err.println("buffer = " + buffer);
		    byte[] str = null;
		    if (encoding.endsWith("(JIS)")) {
		    	str = buffer.getBytes("ISO2022JP");
		    } else {
		    	str = buffer.getBytes(encoding);
		    }
		    
		    // Holds sender's lock for the whole paste, so other code that locks sender cannot
		    // interleave its bytes.
		    synchronized(sender) {
			    for (int i = 0; i < str.length; i++) {
			    	sender.write(str[i]);
			    }
		    }
		}
		catch(Exception ev) {
		    ev.printStackTrace(System.err);
		}
	}

	public void setConsoleFont(Font font) {
		((AwtConsole)con).setFont(font);
	}

	/**
	 * Each call replaces the console, keeps an existing vt100 by resizing it, and adds a fresh key
	 * listener and bottom button.
	 */
	public void setConsoleSize(int column, int line) {
		removeAll();

		con = new AwtConsole(column, line);
		if (vt100 != null) {
			vt100.setSize(con, column, line);
		} else {
			vt100 = new VT100(column, line, con);
		}
		add((AwtConsole)con, "Center");
		((AwtConsole)con).setBackground(Color.white);
		((AwtConsole)con).addKeyListener(new AwtKeyListener(term, vt100));

		// When this button gets focus, a tab is sent and focus goes back to the console.
		Button bottom = new Button();
		add(bottom, "South");
		bottom.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				try {
					// sender is still null when the private constructor builds this button, hence
					// the check.
					if (sender != null) sender.write('\t');
					((AwtConsole)con).requestFocus();
				} catch (IOException ev) {
				}
			}
			public void focusLost(FocusEvent e) {
			}
		});
		requestFocus();
	}
	
	
	/**
	 * Runs when the VT100 reports the end. For example, title "root@host" becomes "Disconnected
	 * root@host", and a second call would add the prefix again.
	 */
	public void finished() {
		listener.close();
		title = "Disconnected " + title;
		term.selectTab(this);
	}
	public void close() {
		// Closes only a connection that the listener still reports as alive.
		if (listener.isAlive()) listener.close();
	}
	public boolean isAlive() {
		return listener.isAlive();
	}
}
