package jp.talrovo.tam.textarea;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import jp.talrovo.tamterm.TamTerm;

public class AwtKeyListener implements KeyListener {
    private VT100 vt100;
    private TamTerm term;
    private boolean control = false;
    
    public AwtKeyListener(TamTerm term, VT100 vt100) {
	this.term = term;
	this.vt100 = vt100;
    }

    public void keyPressed(KeyEvent e) {
	char c = 0xffff;

	if (e.isControlDown()) {
	    switch(e.getKeyCode()) {
	    case KeyEvent.VK_2:
		c = '\000';
		break;
	    case KeyEvent.VK_3:
		c = '\033';
		break;
	    case KeyEvent.VK_4:
		c = '\034';
		break;
	    case KeyEvent.VK_5:
		c = '\035';
		break;
	    case KeyEvent.VK_6:
		c = '\036';
		break;
	    case KeyEvent.VK_7:
		c = '\037';
		break;
	    case KeyEvent.VK_8:
		c = '\177';
		break;
	    default:
		break;
	    }
	}
	if (c == 0xffff) {
	    switch(e.getKeyCode()) {
	    case KeyEvent.VK_CONTROL:
		control = true;
		break;
	    case KeyEvent.VK_LEFT:
		c = '\037';
		break;
	    case KeyEvent.VK_RIGHT:
		c = '\036';
		break;
	    case KeyEvent.VK_UP:
		c = '\034';
		break;
	    case KeyEvent.VK_DOWN:
		c = '\035';
		break;
	    case KeyEvent.VK_DELETE:
		c = '\177';
		break;
	    default:
		break;
	    }
	    if (c != 0xffff) {
		vt100.type(new VT100KeyEvent(c));
	    }
	} else {
	    switch(e.getKeyCode()) {
	    case KeyEvent.VK_TAB:
		vt100.type(new VT100KeyEvent('\u0009'));
		break;
	    default:
		break;
	    }
	}
    }

    public void keyReleased(KeyEvent e) {
	switch(e.getKeyCode()) {
	case KeyEvent.VK_CONTROL:
	    control = false;
	    break;
	default:
	    break;
	}
    }

    public void keyTyped(KeyEvent e) {
	char c = e.getKeyChar();

	if (e.isAltDown()) {
	    if ((c >= '1') && (c <= '9')) {
		term.select(c - '1');
		return;
	    } else {
		switch(c) {
		case 'C':
		case 'c':
		    term.tab.copyToClipboard();
		    return;
		case 'V':
		case 'v':
		    term.tab.pasteFromClipboard();
		    return;
		default:
		    break;
		}
	    }
	}

	if (control) {
	    switch(c) {
	    case '@':
	    case '2':
	    case '3':
	    case '4':
	    case '5':
	    case '6':
	    case '7':
	    case '8':
		return;
	    case ' ':
		c = '\000';
		break;
	    default:
		break;
	    }
	}

	switch(c) {
	case '\177':
	    break;
	default:
	    vt100.type(new VT100KeyEvent(c));
	    break;
	}
    }
}
