/*
 * Keeps a character grid with per-cell attributes and colors, renders it into an offscreen image,
 * and shows that image with an XOR cursor. writeText and deleteText change the grid and redraw the
 * affected cell through paint_screen, which only requests a repaint. A background thread turns
 * those requests into repaints at most every 50 ms. Written characters above 0x0080 mark the next
 * cell 0, and painting treats values above 0x0100 as two cells wide.
 */
package jp.talrovo.tam.textarea;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

public class AwtFixedFontTextDisplay extends Canvas implements
                                                 FixedFontTextDisplay  {

    /**
     * The offscreen image of the whole grid. It stays null until createImage succeeds, and drawing
     * into it is skipped while it is null.
     */
    protected Image screen;
    protected int Height;
    protected int Width;
    protected int FontHeight;
    protected int FontWidth;

    protected char[][] Text;
    protected int[][] TextAttribute;
    protected Color[][] TextForegroundColor;
    protected Color[][] TextBackgroundColor;

    protected int X;
    protected int Y;

    final static int AttributeBold = 0x01;
    final static int AttributeUnderline = 0x02;
    final static int AttributeBlink = 0x04;
    final static int AttributeReverse = 0x08;

    long last_update_time = 0;
    protected boolean update = false;

    public AwtFixedFontTextDisplay() {
	this(80, 24);
    }

    public AwtFixedFontTextDisplay(int width, int height) {
	Width = width;
	Height = height;

	Text = new char[Height][Width];
	TextAttribute = new int[Height][Width];
	TextForegroundColor = new Color[Height][Width];
	TextBackgroundColor = new Color[Height][Width];
	for (int i=0; i<Height; ++i) {
	    TextForegroundColor[i] = new Color[Width];
	    TextBackgroundColor[i] = new Color[Width];
	}
	X = 0;
	Y = 0;

	setBackground(Color.white);
	setForeground(Color.black);
	setFont(new Font("Monospaced", Font.PLAIN, 10));

	// Coalesces pending updates into a repaint at most every 50 ms
	new Thread() {
	    public void run() {
		while (true) {
		    try {
			sleep(10);
		    } catch (Exception ex) {
		    }
		    long now = System.currentTimeMillis();

		    if (update &&
			(now - last_update_time >= 50)) {
			
			update = false;
			repaint();
		    }
		}
	    }
	}.start();
    }

    /**
     * Only the first change after a repaint records the time. A burst of writes therefore repaints
     * 50 ms after the burst starts, not after it ends.
     */
    protected void reupdate() {
	if (!update) {
	    last_update_time = System.currentTimeMillis();
	    update = true;
	}
    }

    public Dimension getPreferredSize() {
	// The extra descent leaves room below the last row for descenders.
	return new Dimension(Width * FontWidth, Height * FontHeight + getFontMetrics(getFont()).getDescent());
    }

    public void setFont(Font font) {
	super.setFont(font);
	FontHeight = getFontMetrics(getFont()).getHeight();

	// Cell width is half the wider of two values, rounded up: twice the widest printable ASCII
	// glyph, and the width of the wide test glyph. For ASCII at most 6 px and a wide glyph of 11
	// px, 12 beats 11, and (12 + 1) / 2 gives 6, so a wide glyph spans 12 px across two cells.
	FontWidth = 0;
	for (char c = ' '; c < '\u007F'; c++) {
	    int i = getFontMetrics(getFont()).charWidth(c) * 2;
	    if (FontWidth < i) {
		FontWidth = i;
	    }
	}
	if (FontWidth < getFontMetrics(getFont()).charWidth('\u7530')) {
	    FontWidth = getFontMetrics(getFont()).charWidth('\u7530');
	}
	FontWidth = (FontWidth + 1) / 2;

	setSize(getPreferredSize());
	createScreen();
    }

    /**
     * createImage returns null before the canvas can display, so the image may be built later from
     * paint.
     */
    private void createScreen() {
	screen = createImage(FontWidth * Width, FontHeight * Height);
	if (screen == null) {
	    return;
	}
	Graphics g = screen.getGraphics();
	g.setColor(getBackground());
	g.fillRect(0, 0, getSize().width, getSize().height);
	paint_screen();
    }

    protected void paint_screen(int i, int j) {
	Color fg = getForeground();
	Color bg = getBackground();

	if (screen == null) {
	    return;
	}
	if ((i < 0) || (j < 0) || (i >= Width) || (j >= Height)) {
	    return;
	}

	Graphics sg = screen.getGraphics();

	// A trailer cell is redrawn from its lead cell so that the whole wide glyph is repainted.
	if ((i > 0) && (Text[j][i] == 0) && (Text[j][i -1] > 0x0100)) {
	    i--;
	}

	// Null cell colors fall back to the component's foreground and background.
	if (TextForegroundColor[j][i] != null) {
	    fg = TextForegroundColor[j][i];
	}
	if (TextBackgroundColor[j][i] != null) {
	    bg = TextBackgroundColor[j][i];
	}

	sg.setColor(bg);
	if (Text[j][i] < 0x0100) {
	    sg.fillRect(i * FontWidth, j * FontHeight, FontWidth, FontHeight);
	} else {
	    sg.fillRect(i * FontWidth, j * FontHeight, FontWidth * 2, FontHeight);
	}

	sg.setColor(fg);
	if ((TextAttribute[j][i] & AttributeBold) == 0) {
	    sg.setFont(getFont());
	} else {
	    sg.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
	}
	if (Text[j][i] != 0) {
	    sg.drawChars(Text[j], i, 1, i * FontWidth, j * FontHeight + getFontMetrics(getFont()).getAscent());
	}
	if ((TextAttribute[j][i] & AttributeUnderline) != 0) {
	    int y = j * FontHeight + getFontMetrics(getFont()).getAscent() + 1;
	    if (Text[j][i] < 0x0100) {
		sg.drawLine(i * FontWidth, y, (i + 1) * FontWidth - 1, y);
	    } else {
		sg.drawLine(i * FontWidth, y, (i + 2) * FontWidth - 1, y);
	    }
	}
	if ((TextAttribute[j][i] & AttributeReverse) != 0) {
	    // Filling with fg in XOR mode with bg changes each pixel by fg ^ bg, which swaps the
	    // foreground and background colors inside the cell.
	    sg.setXORMode(bg);
	    if (Text[j][i] < 0x0100) {
		sg.fillRect(i * FontWidth, j * FontHeight, FontWidth, FontHeight);
	    } else {
		sg.fillRect(i * FontWidth, j * FontHeight, FontWidth * 2, FontHeight);
	    }
	}

	sg.dispose();

	reupdate();
    }

    protected void paint_screen() {
	int i, j;
	for (j=0; j<Height; ++j) {
	    for (i=0; i<Width; ++i) {
		paint_screen(i, j);
	    }
	}
    }

    public void update(Graphics g) {
	paint(g);
    }

    /**
     * The cursor is XORed with white over the drawn copy and never into the image, so moving the
     * cursor needs only a repaint.
     */
    public void paint(Graphics g) {
	if (screen == null) {
	    createScreen();
	}
	g.drawImage(screen, 0, 0, this);

	g.setXORMode(Color.white);
	if ((X >= 0) && (X < Width) && (Y >= 0) && (Y < Height)) {
	    if (Text[Y][X] < 0x0100) {
		g.fillRect(X * FontWidth, Y * FontHeight, FontWidth, FontHeight);
	    } else {
		g.fillRect(X * FontWidth, Y * FontHeight, FontWidth * 2, FontHeight);
	    }
	}
    }

    /**
     * x and y must lie on the grid, because nothing checks the bounds. Writing just after a wide
     * lead character clears that lead, so no half glyph remains. A wide character marks x + 1 with
     * 0 and copies its attribute and colors there.
     */
    public void writeText(int x, int y, char c, int attribute, Color fore_color, Color back_color) {
	if ((x > 0) && (Text[y][x - 1] > 0x0080)) {
	    Text[y][x - 1] = 0;
	    paint_screen(x - 1, y);
	}
	Text[y][x] = c;
	TextAttribute[y][x] = attribute;
	TextForegroundColor[y][x] = fore_color;
	TextBackgroundColor[y][x] = back_color;

	if ((c > 0x0080) && (x + 1 < Width)) {
	    Text[y][x + 1] = 0;
	    TextAttribute[y][x + 1] = attribute;
	    TextForegroundColor[y][x + 1] = fore_color;
	    TextBackgroundColor[y][x + 1] = back_color;
	}

	paint_screen(x, y);
    }

    /**
     * Clears the cell back to 0 with no attribute and default colors; for a wide character it also
     * clears the trailer.
     */
    public void deleteText(int x, int y) {
	if ((Text[y][x] > 0x0080) && (x + 1 < Width)) {
	    Text[y][x + 1] = 0;
	    TextAttribute[y][x + 1] = 0;
	    TextForegroundColor[y][x + 1] = null;
	    TextBackgroundColor[y][x + 1] = null;
	}

	Text[y][x] = 0;
	TextAttribute[y][x] = 0;
	TextForegroundColor[y][x] = null;
	TextBackgroundColor[y][x] = null;
	paint_screen(x, y);
    }

    /**
     * Only schedules a repaint; the cell contents stay unchanged.
     */
    public void moveCursor(int x, int y) {
	X = x; Y = y;

	reupdate();
    }
}
