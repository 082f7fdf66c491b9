/*
 * Holds the char code of one key press, which VT100.type encodes.
 */
package jp.talrovo.tam.textarea;

public class VT100KeyEvent
{
	private char c = 0;

	public VT100KeyEvent(char c1) { c = c1; }
	public VT100KeyEvent(int i) { 
    c = (char)i;
  }
	public char getCharCode() { return c; }
}
