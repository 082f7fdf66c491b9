/*
 * Emulates a VT100 terminal on a Console. Host output goes into the writer from getWriter. A
 * background thread reads it one char at a time and turns plain text, control characters and
 * escape sequences into cursor moves, writes, deletes and scrolls on the console. Key events
 * passed to type become bytes on a pipe, which the host reads through getInputStream. Cursor,
 * attributes, scroll region and modes are shared between that thread and setSize, which both lock
 * on the reader.
 */
package jp.talrovo.tam.textarea;

import java.awt.Button;
import java.awt.Color;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;

public final class VT100 implements Runnable{

	private Console console;

	private Button button;

    private FinishListener listener;
    /**
     * X and Y are the zero-based cursor column and row.
     */
    private int Width, Height;
	private int X = 0 ,Y = 0;
	/**
	 * attribute holds the display flag bits; foreground and background are 0 for the default
	 * colour or 1..8 for a standard colour.
	 */
	private int attribute = 0;
	private int foreground = 0, background = 0;

	private PipedReader isOrg = new PipedReader();
	private Reader is = new BufferedReader(isOrg);

	private PipedOutputStream os = new PipedOutputStream();

	private Thread thread;

	private boolean DECCKM       = false;
	private boolean DECKPNM      = false;
	private boolean GraphicsMappingMode = false;
	/**
	 * Scroll region rows are 1-based and inclusive, so console calls pass them minus one.
	 */
	private int scroolUpper, scroolLower;

	private boolean control = false;
	private boolean debug = false;

	// キー入力をホストへ送るときの文字コード
	private String encoding = "UTF8";

	// attributeの1-8を標準色に変換、範囲外は既定色
    private Color selectAttributeColor(int no,Color defaultColor){
        // For example, SGR 31 stores foreground 2, which picks red here; 0 falls back to
        // defaultColor.
        Color[] aColor = {Color.black, Color.red, Color.green, Color.yellow, Color.blue, Color.magenta, Color.cyan, Color.white};
        if (no-1 >= 0 && no-1 < aColor.length) {
            return aColor[no-1];
        }
        return defaultColor;
    }

	public VT100(Console c){
		this(80,24, c);
	}

	public VT100(int w, int h, Console c){
        setSize(c,w,h);
	}

    public void addFinishListener(FinishListener fl) {
        listener = fl;
    }

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * A new PipedWriter connects to the shared reader on each call, and the reader thread starts
	 * only after the pipe exists.
	 */
	public Writer getWriter() throws IOException {
		PipedWriter writer = new PipedWriter(isOrg);
		start();
		return writer;
	}
	public void setSize(Console c, int w, int h) {
		// The lock keeps a resize from interleaving with putc on the reader thread; it also homes
		// the cursor and resets the scroll region to the full screen.
		synchronized(is){
			Width = w;
			Height = h;
			X = 0 ;
			Y = 0 ;
            console = c;
			scroolUpper = 1;
			scroolLower = Height;
		}
	}
	public void start(){
		if(null == thread){
			thread = new Thread(this);
			thread.start();
		}
	}
	public void interrupt(){
		if (thread!=null) thread.interrupt();
		// Clearing the field lets a later start create a fresh thread.
		thread = null;
	}

	public void run(){
		try{
			while(true){
				// The blocking read for the next char happens outside the lock.
				int c = is.read();
				synchronized(is){
					putc(c);
				}
			}
		}catch(InterruptedIOException e){
		}catch(IOException e){
			// End of stream reaches here as the IOException that putc throws for -1, so the
			// listener is told the session finished.
			if (debug) e.printStackTrace();
			debug("stop.");
			if (listener != null) listener.finished();
		}
	}
	public void type(VT100KeyEvent e){
		try{
			switch(e.getCharCode()){
			case '\n':
                // Enter sends CR in keypad application mode (ESC =) and LF otherwise.
                if (DECKPNM) {
                    os.write('\r');
                } else {
                    os.write('\n');
                }
				break;
			// Codes 0x1c..0x1f stand for the up, down, right and left keys; they become ESC [
			// A..D, or ESC O A..D once DECCKM is set.
			case '\u001c': case '\u001d':
			case '\u001e':
			case '\u001f':
				os.write(27);   // esc
				if(DECCKM)
					os.write('O');
				else
					os.write('[');
                switch (e.getCharCode()) {
				case '\u001c':
					os.write('A');
                    break;
				case '\u001d':
					os.write('B');
                    break;
				case '\u001e':
					os.write('C');
                    break;
				case '\u001f':
					os.write('D');
                    break;
                }
				break;
			default:
				os.write(String.valueOf(e.getCharCode()).getBytes(encoding));
				break;
			}
			// Flushing makes the bytes visible to the host's PipedInputStream at once.
			os.flush();
		}catch(IOException e2){
			e2.printStackTrace();
		}
	}

	public boolean isFocusTraversable(){ return true; }

	/**
	 * When flag is set, X overflow wraps onto later rows and the scroll region scrolls instead of
	 * moving past its bottom. Without the flag, Y is clamped to 0..Height-1, X stops at 0 and a
	 * larger X is left as given.
	 */
	private void moveCursor(int x, int y, boolean flag) {
		int oldY = Y;
		int oldX = X;
        X = x;
        Y = y;
        if (Y < 0) Y = 0;
        if (X < 0 && !flag) X = 0;
		// Wrapping example with Width 80: X 85 gives Y+1 and X 5; X -1 gives Y-1 and X 79, the
		// last column of the row above.
		if(flag){
			if(X < 0){
				Y += (X - Width+1)/Width;
				X = (X+1)%Width + Width-1;
			}else if(X >= Width){
				Y += X/Width;
				X %= Width;
			}

			// Scrolling happens only when the cursor started inside the region. Each pass scrolls
			// the region up one line and pulls Y back by one; for example, with region 1..24,
			// moving from row 23 to 24 scrolls once and leaves Y at 23.
			while(oldY >= scroolUpper-1 && oldY <= scroolLower-1 && Y > scroolLower-1){
				console.scrollUpText(scroolUpper-1, scroolLower-1);
				Y--;
			}
		}
		// The bottom clamp applies on both paths, so Y stays at or below Height-1.
		if(Y >= Height) Y = Height-1;
		console.moveCursor(X,Y);
	}
	private void writeText(char c){
		// A char above 128 takes two cells, so in the last column it wraps first to fit both cells
		// on the next row.
		if(c > 128 && X==Width-1)
		  moveCursor(X+1, Y, true);
		else
		  moveCursor(X, Y, true);
		console.writeText(X, Y, c, attribute, selectAttributeColor(foreground,Color.black),selectAttributeColor(background,Color.white));
		// The advance never wraps here; the next write wraps if X has passed the edge.
		if(c > 128)
			moveCursor(X+2, Y, false);
		else
			moveCursor(X+1, Y, false);
	}
	private void deleteText(int x, int y) {
		console.deleteText(x, y);
	}

	public InputStream getInputStream() throws IOException{
		return new PipedInputStream(os);
	}

	private void parseControlSequence() throws IOException {
        char esc = 0;
		int n = 0;
		// Parameters left unset stay 0, which the commands below read as their defaults.
		int[] p = new int[16];
		// ^[[Value;Value...
		int c = is.read();
		// A leading '?' marks a DEC private mode sequence (DECSET or DECRST).
		if(c == '?'){
			esc = (char)c;
			c = is.read();
		}
		// Digits build the current parameter and ';' moves on to the next one; the first other
		// char is the final command. For example, "12;5H" gives p 12 and 5, c 'H', and n 2 after
		// the increment below.
		do{
			if(c >= '0' && c <= '9'){
				p[n] = p[n]*10+(c - '0');
			}else if(c == ';'){
				n++;
			}else{
				break;
			}
			c = is.read();
		}while(n < 16);
		// With 16 separators the whole sequence is dropped.
		if(n >= 16){
			debug("Escape Sequence has too many parameters.");
			return;
		}
		n++;

		if (esc != '?') {
            switch (c) {
		    case 'A': // 'CUU'
                // A missing or zero count means 1.
                if (p[0] == 0) p[0] = 1;
			    moveCursor(X, Y-p[0], false);
                break;
		    case 'B': // 'CUD'
                if (p[0] == 0) p[0] = 1;
			    moveCursor(X, Y+p[0], false);
                break;
		    case 'C': // 'CUF'
                if (p[0] == 0) p[0] = 1;
			    moveCursor(X+p[0], Y, false);
                break;
		    case 'D': // 'CUB'
                if (p[0] == 0) p[0] = 1;
			    moveCursor(X-p[0], Y, false);
                break;
		    case 'H': // 'CUP'
                if (p[0] == 0) p[0] = 1;
                if (p[1] == 0) p[1] = 1;
			    // Row and column are 1-based; ESC[5;10H puts the cursor at X 9, Y 4.
			    moveCursor(p[1]-1, p[0]-1, false);
                // moveCursor without the wrap flag does not cap X, so it is capped here.
                if (X >= Width) X = Width-1;
                break;
		    case 'M': // 'M'
			    debug("^[[" + p[0] + "M");
			    // Scrolls from the cursor row to the region bottom p[0] times, and at least once
			    // even when p[0] is 0.
			    for(int i=0;;i++){
			    	console.scrollUpText(Y, scroolLower-1);
			    	if(i+1 >= p[0])
			    		break;
			    }
			    break;
		    case 'J': // 'ED'
			    switch(p[0]){
			    case 1: // 画面の先頭からカーソル位置までを削除
			    	for(int y=0;y<Y;y++){
				    	for(int x=0;x<Width;x++)
				    		deleteText(x, y);
			    	}
			    	for(int x=0;x<=X && x<Width;x++)
			    		deleteText(x, Y);
			    	break;
			    case 2: // 画面全部を削除
			    	for(int y=0;y<Height;y++){
				    	for(int x=0;x<Width;x++)
				    		deleteText(x, y);
			    	}
			    	moveCursor(0, 0,  false);
			    	break;
			    default:// 画面右部を削除
			    	for(int x=X;x<Width;x++)
			    		deleteText(x, Y);
			    	for(int y=Y+1;y<Height;y++){
				    	for(int x=0;x<Width;x++)
				    		deleteText(x, y);
			    	}
			    	break;
			    }
			    break;
		    case 'K': // 'EL'
			    switch(p[0]){
			    case 1: // 行頭からカーソル位置までを削除
			    	for(int x=0;x<=X && x<Width;x++)
			    		deleteText(x, Y);
			    	break;
			    case 2: // 行の全部削除
			    	for(int x=0;x<Width;x++)
			    		deleteText(x, Y);
			    	break;
			    default:// カーソル位置右部を削除
			    	for(int x=X;x<Width;x++)
			    		deleteText(x, Y);
			    	break;
			    }
                break;
		    case 'm': // 'SGR'
			    // Parameters apply in order, and ESC[m gives n 1 with p[0] 0, so it resets
			    // everything.
			    for (int i = 0; i < n; i++) {
				    switch (p[i]) {
				    case 0: // 'none'
					    attribute = 0;
					    foreground = 0;
					    background = 0;
					    break;
				    case 1: // 'bold'
					    attribute |= FixedFontTextDisplay.AttributeBold;
					    break;
				    case 4: // 'uline'
					    attribute |= FixedFontTextDisplay.AttributeUnderline;
					    break;
				    case 7: // 'reverse'
					    attribute |= FixedFontTextDisplay.AttributeReverse;
					    break;
				    case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37:
					    // 30..37 map to 1..8, the index that selectAttributeColor expects.
					    foreground = p[i] - 29;
					    break;
				    case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 47:
					    background = p[i] - 39;
					    break;
                    default:
					    debug("unknown attribute: " + p[i]);
					    break;
				    }
			    }
                break;
		    case 'n':
			    switch(p[0]){
			    case 6: // DSR
				    try{
					    // The reply is 1-based, so X 0 and Y 4 send ESC[5;1R.
					    new DataOutputStream(os).writeBytes("\u001b[" + (Y+1) + ";" + (X+1) + "R");
				    }catch(Exception e){
				    }
                default:
                    break;
			    }
                break;
		    case 'r':
			    // ESC[r restores the full screen; a missing bound takes its default, and a region
			    // that is out of range leaves the old one in place.
			    if(p[0]==0 && p[1]==0){
				    scroolUpper = 1;
				    scroolLower = Height;
			    }else{
				    int upper = (p[0] == 0) ? 1 : p[0];
				    int lower = (p[1] == 0) ? Height : p[1];
				    if (upper >= 1 && upper <= lower && lower <= Height) {
					    scroolUpper = upper;
					    scroolLower = lower;
				    } else {
					    debug("invalid scroll region: " + p[0] + ";" + p[1]);
				    }
			    }
			    break;
		    default:
			    StringBuffer msg = new StringBuffer("unknown EscapeSequence: ^[[");
			    for(int i=0;i<n;i++)
				    msg.append(p[i]+",");
			    msg.append((char)c);
			    debug(msg.toString());
			    break;
            }
        } else {
            switch (c) {
		    case 'h': // DECSET
				// Only mode 1 (cursor keys) is handled.
				switch(p[0]){
				case 1:  // DECCKM
				    DECCKM = true;
				    break;
				default:
					debug("unknown Escape control: ?" + p[0] + "h");
					break;
				}
				break;
		    case 'l': // DECRST
				switch(p[0]){
				case 1:  // DECCKM
				    DECCKM = false;
				    break;
				default:
					debug("unknown Escape control: ?" + p[0] + "l");
					break;
				}
				break;
            default:
                debug("unknown Escape control: ?" + (char)c);
                break;
            }
        }
	}

    private void parseEscapeSequence() throws IOException{
		int c = is.read();
		switch(c){
		case '[':
			parseControlSequence();
			break;
		case '=':
			// This keypad mode changes what Enter sends in type.
			DECKPNM = true;
			break;
		case '>':
			DECKPNM = false;
			break;
		case 'D': // move Line feed
			// Index and reverse index scroll the region whatever the cursor row is.
			console.scrollUpText(scroolUpper-1, scroolLower-1);
			break;
		case 'M': // move reverse Line feed
			console.scrollDownText(scroolUpper-1, scroolLower-1);
			break;
		case '(':
			// '0' selects line drawing, which putc maps to ASCII, and 'B' returns to normal text.
			int cc = is.read();
			switch(cc){
			case 'B':
				GraphicsMappingMode = false;
				break;
			case '0':
				GraphicsMappingMode = true;
				break;
            // unknown control sequence.
			case 'J':
				break;
			default:
				debug("unknown Escape control: ^[(" +(char)cc);
				break;
			}
			break;
		case '$':
			// One more byte is read, so the sequence is consumed even when only logged.
			int i = is.read();
			if(i==64||i==66){
				// unknown control sequence.
			}else{
				debug("Escape control: ^[$" +(char)i);
			}
			break;
		default:
			debug("unknown Escape control: ^[" +(char)c);
			break;
		}
    }

	private void putc(int c) throws IOException{
		switch(c){
		case -1:
			// run catches this to end the session.
			throw new IOException("Input Stream closed.");
		case 0: // ^@ NULL
			return;
		case 10: // LF
		case 11: // VT
		case 12: // FF
			// LF, VT and FF all move to column 0 of the next row, and may scroll the region.
			moveCursor(0, Y+1, true);
			return;
		case 13: // CR
			moveCursor(0, Y, false);
			return;
		case 7: // ^G
			Toolkit.getDefaultToolkit().beep();
			return;
		case 24: // ^X
		case 26: // ^Z
		case 127:
			return;
		case 27: // esc
			parseEscapeSequence();
			return;
		case 8: // ^H
			// Backspace stops at column 0 because moveCursor clamps negative X.
			moveCursor(X-1, Y, false);
			return;
        case 9: // TAB
            // Moves to the next multiple of 8, so X 8 goes to 16.
            moveCursor((X/8+1)*8, Y, false);
            return;
		default:
            if (c < 32) {
              debug("putc: " + c);
            }
			if(GraphicsMappingMode){
				// Line-drawing chars are drawn as ASCII; corners and crossings become '+'.
				switch (c) {
				// 罫線の角・交差は + で代用
				case 'j':
				case 'k':
				case 'l':
				case 'm':
				case 'n':
				case 't':
				case 'u':
				case 'v':
				case 'w':
					writeText('+');
					break;
				case 'q': // ─
					writeText('-');
					break;
				case 'x': // │
					writeText('|');
					break;
				default:
					writeText((char)c);
					debug("unknown graphics mapping: " +(char)c+"("+c+")");
					break;
				}
			}else{
				writeText((char) c);
			}
			break;
		}
	}
	private void debug(String msg) {
        // Output goes to stderr only while the debug field is true.
        if (debug) System.err.println(msg);
	}
}
