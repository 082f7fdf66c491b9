/*
 * A minimal cell-grid display contract: resize, write or delete one character with an attribute
 * and colors at a cell, and move the cursor. Attributes are bit flags.
 */
package jp.talrovo.tam.textarea;

import java.awt.Color;

public interface FixedFontTextDisplay {
    final static int AttributeBold = 0x01;
    final static int AttributeUnderline = 0x02;
    final static int AttributeBlink = 0x04;
    final static int AttributeReverse = 0x08;

    public void setSize(int w, int h);

    public void writeText(int x, int y, char c, int attribute, Color foreground, Color background);

    public void deleteText(int x, int y);

    public void moveCursor(int x, int y);
}
