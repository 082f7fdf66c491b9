/*
 * A panel holding one AwtConsole of w by h cells, 80 by 24 by default. setFont forwards to the
 * console, which resizes its cells and image.
 */
package jp.talrovo.tam.textarea;

import java.awt.Font;
import java.awt.Panel;

final class ColorTextArea extends Panel {

    private Console console;

    private int Width, Height;
    private int attribute = 0;

    private boolean debug = false;

    public ColorTextArea() {
	this(80, 24);
    }

    public ColorTextArea(int w, int h) {
	Width = w;
	Height = h;

	console = new AwtConsole(w, h);
	add((AwtConsole)console);
    }

    public void setFont(Font font) {
	((AwtConsole)console).setFont(font);
    }

    private void debug(String s) {
	if (debug) {
	    System.err.println(s);
	}
    }
}
