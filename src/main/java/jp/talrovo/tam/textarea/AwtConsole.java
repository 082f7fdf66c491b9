/*
 * Adds mouse selection and region scrolling to the grid display. A press records the start cell,
 * each drag moves the end cell and repaints, and the release copies the covered characters into a
 * string that getSelectedString returns. paint draws the selection by XOR over the inherited
 * image, after ordering its two ends and widening them to whole wide characters. The scroll
 * methods move row arrays in the shared grid and shift the offscreen image to match.
 */
package jp.talrovo.tam.textarea;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class AwtConsole extends AwtFixedFontTextDisplay implements
                                                             Console,
							     MouseListener,
							     MouseMotionListener {

    int    start_x, start_y;
    /**
     * An end_x of -1 means no selection is shown.
     */
    int      end_x = -1, end_y;
    /**
     * Holds the text of the last released selection, and keeps it after the highlight is cleared.
     */
    String clipboard = "";
    
    public AwtConsole() {
	this(80, 24);
    }
    
    public AwtConsole(int width, int height) {
	super(width, height);
	addMouseListener(this);
	addMouseMotionListener(this);
    }

    public void paint(Graphics g) {
	int t;
	super.paint(g);

	if (end_x >= 0) {
	    int sx = start_x, sy = start_y, ex = end_x, ey = end_y;

	    // Order the ends so that (sx, sy) comes first in reading order; a drag from row 5 back to
	    // row 2 covers the same cells as the same drag made forward.
	    if ((sy > ey) || ((sy == ey) && (sx > ex))) {
		t = sx; sx = ex; ex = t;
		t = sy; sy = ey; ey = t;
	    }

	    // A wide glyph fills two cells and holds 0 in the second. A start on that second cell
	    // moves left, and an end on the first cell moves right, so the whole glyph is taken.
	    if ((sx > 0) && (Text[sy][sx] == 0) && (Text[sy][sx - 1] > 0x100)) {
		--sx;
	    }
	    if ((ex < (Width - 1)) && (Text[ey][ex] > 0x100) && (Text[ey][ex + 1] == 0)){
		++ex;
	    }

	    g.setXORMode(Color.white);
	    
	    if (sy == ey) {
		g.fillRect(sx * FontWidth, sy * FontHeight, (ex + 1 - sx) * FontWidth, FontHeight);
		
	    } else {
		g.fillRect(sx * FontWidth, sy * FontHeight, (Width - sx) * FontWidth, FontHeight);
		// The middle block exists only when a row lies between the two ends; for sy 2 and ey 3 it
		// is skipped.
		if (sy < (ey - 1)) {
		    g.fillRect(0, (sy + 1) * FontHeight, Width * FontWidth, (ey - 1 - sy) * FontHeight);
		}
		g.fillRect(0, ey * FontHeight, (ex + 1) * FontWidth, FontHeight);
	    }
	}
    }

    public void scrollText() {
	scrollUpText(0, Height - 1);
    }
    
    /**
     * Moves rows top+1..bottom up one row and leaves a blank row at bottom. For top 0 and bottom
     * 23, row 1 becomes row 0 and row 23 is new.
     */
    public void scrollUpText(int top, int bottom) {
	int i;
	char[] text = Text[top];
	int[] attr = TextAttribute[top];
	Color[] fore = TextForegroundColor[top];
	Color[] back = TextBackgroundColor[top];

	for (i=top; i<bottom; ++i) {
	    Text[i] = Text[i+1];
	    TextAttribute[i] = TextAttribute[i+1];
	    TextForegroundColor[i] = TextForegroundColor[i+1];
	    TextBackgroundColor[i] = TextBackgroundColor[i+1];
	}
	Text[bottom] = text;
	TextAttribute[bottom] = attr;
	TextForegroundColor[bottom] = fore;
	TextBackgroundColor[bottom] = back;

	if (screen != null) {
	    Graphics g = screen.getGraphics();
	    g.copyArea(0, (top + 1) * FontHeight, Width * FontWidth, (bottom - top) * FontHeight, 0, -FontHeight);
	    g.setColor(getBackground());
	    g.fillRect(0, bottom * FontHeight, Width * FontWidth, FontHeight);
	    g.dispose();
	}
	
	Text[bottom] = new char[Width];
	TextAttribute[bottom] = new int[Width];
	TextForegroundColor[bottom] = new Color[Width];
	TextBackgroundColor[bottom] = new Color[Width];
    }

    /**
     * Rows top..bottom-1 move down one row and the old bottom row drops off. The loop runs from
     * bottom upward so that each row is copied before it is overwritten.
     */
    public void scrollDownText(int top, int bottom) {
	int i;
	for (i=bottom; i>top; --i) {
	    Text[i] = Text[i-1];
	    TextAttribute[i] = TextAttribute[i-1];
	    TextForegroundColor[i] = TextForegroundColor[i-1];
	    TextBackgroundColor[i] = TextBackgroundColor[i-1];
	}
	Text[top] = new char[Width];
	TextAttribute[top] = new int[Width];
	TextForegroundColor[top] = new Color[Width];
	TextBackgroundColor[top] = new Color[Width];

	if (screen != null) {
	    Graphics g = screen.getGraphics();
	    g.copyArea(0, top * FontHeight, Width * FontWidth, (bottom - top) * FontHeight, 0, FontHeight);
	    g.setColor(getBackground());
	    g.fillRect(0, top * FontHeight, Width * FontWidth, FontHeight);
	    g.dispose();
	}
	
	Text[top] = new char[Width];
	TextAttribute[top] = new int[Width];
	TextForegroundColor[top] = new Color[Width];
	TextBackgroundColor[top] = new Color[Width];
    }

    private int getX(int x) {
	// Pixel to cell column; for example x = 37 with FontWidth 6 gives column 6. A point beside the
	// grid gives its nearest column.
	return Math.min(Math.max(x / FontWidth, 0), Width - 1);
    }

    private int getY(int y) {
	return Math.min(Math.max(y / FontHeight, 0), Height - 1);
    }

    public void mousePressed(MouseEvent e) {
	end_x = -1;
	start_x = getX(e.getX());
	start_y = getY(e.getY());
    }

    /**
     * Reads the text with the same ordering and widening as paint, so the copied text matches the
     * highlight.
     */
    public void mouseReleased(MouseEvent e) {
	int t, v;
	end_x = getX(e.getX());
	end_y = getY(e.getY());

	int sx = start_x, sy = start_y, ex = end_x, ey = end_y;

	if ((sy > ey) || ((sy == ey) && (sx > ex))) {
	    t = sx; sx = ex; ex = t;
	    t = sy; sy = ey; ey = t;
	}

	if ((sx > 0) && (Text[sy][sx] == 0) && (Text[sy][sx - 1] > 0x100)) {
	    --sx;
	}
	if ((ex < (Width - 1)) && (Text[ey][ex] > 0x100) && (Text[ey][ex + 1] == 0)){
	    ++ex;
	}
 
	if (sy == ey) {
	    StringBuffer buffer = new StringBuffer();
	    
	    for (v=sx; v<=ex; ++v) {
		// Cells holding 0, whether empty or the trailers of wide glyphs, add nothing.
		if (Text[sy][v] != 0) {
		    buffer.append(Text[sy][v]);
		}
	    }
	    clipboard = new String(buffer);
	} else {
	    StringBuffer buffer = new StringBuffer();
	    
	    for (v=sx; v<Width; ++v) {
		if (Text[sy][v] != 0) {
		    buffer.append(Text[sy][v]);
		}
	    }
	    // A newline follows every row except the last.
	    buffer.append('\n');
	    
	    for (t=sy+1; t<ey; ++t) {
		for (v=0; v<Width; ++v) {
		    if (Text[t][v] != 0) {
			buffer.append(Text[t][v]);
		    }
		}
		buffer.append('\n');
	    }
	    
	    for (v=0; v<=ex; ++v) {
		if (Text[ey][v] != 0) {
		    buffer.append(Text[ey][v]);
		}
	    }
	    clipboard = new String(buffer);
	}
	repaint();
    }
    
    /**
     * A click arrives after the release, so a press without a drag leaves no highlight.
     */
    public void mouseClicked(MouseEvent e) {
	end_x = -1;
    }
    
    public void mouseEntered(MouseEvent e) {
    }
    
    public void mouseExited(MouseEvent e) {
    }
    
    public void mouseDragged(MouseEvent e) {
	end_x = getX(e.getX());
	end_y = getY(e.getY());
	repaint();
    }
    
    public void mouseMoved(MouseEvent e) {
    }

    public String getSelectedString() {
	end_x = -1;
	repaint();
	return clipboard;
    }
}
