/*
 * Opens SSH sessions as Tabs and adds forwarding through the tab's option menu. connect shows a
 * modal login dialog, opens a socket to the chosen host and port, and starts an SSH shell on it.
 * It then builds a Tab whose listener closes both the SSH object and the socket. The menu items
 * either request X11 forwarding or start local port forwarding, where a loopback server socket
 * accepts connections and two threads per connection copy bytes each way over a new SSH channel.
 * Both dialogs show themselves modally from their constructors and set ok only when connect is
 * pressed.
 */
package jp.talrovo.tamterm.tab;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import jp.talrovo.tamssh.SSH;
import jp.talrovo.tamterm.Display;
import jp.talrovo.tamterm.TamTerm;

public final class TabSSH {
	
	/**
	 * Builds the SSH option menu items: "port forward" and "X forward".
	 */
	protected static MenuItem[] getMenus(final TamTerm term, final SSH ssh) {
		// Items are returned in insertion order, with port forward first.
		Vector items = new Vector();
		
		MenuItem item = null;
		
		item = new MenuItem("port forward");
		item.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				TabSSH.openMsgPort(term, ssh);
			}
		});
		items.add(item);
		
		item = new MenuItem("X forward");
		item.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				TabSSH.openXPort(term, ssh);
			}
		});
		items.add(item);
		
		return (MenuItem[])items.toArray(new MenuItem[0]);
	}
	
	public static Tab connect(TamTerm term) {
		Socket ins = null;
		try {
			SSHDialog dialog = new SSHDialog(term);
			// By now the dialog has been shown and closed; cancel or closing the window leaves ok
			// false, so this returns null without an error window.
			if (!dialog.ok) return null;
			
			// For example, user root on host srv gives the tab title "root@srv".
			String title = dialog.getUsername() + "@" + dialog.getHostname();
			// A non-numeric port throws NumberFormatException, which the catch below handles like
			// a connection failure.
			ins = new Socket(dialog.getHostname(), dialog.getPort());
			SSH ssh = new SSH(ins.getInputStream(), ins.getOutputStream(), dialog.getUsername(), dialog.getPasswd());
			ssh.execShell();
			ssh.keepAlive(60);
			
			// The SSH stdin becomes the Tab's output stream and its stdout the Tab's input,
			// matching the constructor's os, is order.
			return new Tab(term, title, ssh.getStdin(), ssh.getStdout(), dialog.getEncording(), new SSHListener(ssh, ins), TabSSH.getMenus(term, ssh));
		} catch (Exception ev) {
			try {
				// ログインに失敗した接続は閉じる
				if (ins != null) ins.close();
			} catch (IOException ev2) {}
			// wr gets the stack trace only in debug mode, so otherwise the window shows just the
			// exception text.
			ByteArrayOutputStream wr = new ByteArrayOutputStream();
			if (term.debug) {
				ev.printStackTrace(new PrintWriter(wr, true));
				ev.printStackTrace();
			}
			Display.create(term, "TamTerm: Error", ev.toString() + "\n" + wr.toString());
		}
		// Reached only after a failure, so callers get null.
		return null;
	}

	/**
	 * A failed request is shown in an error window rather than thrown.
	 */
	protected static void openXPort(final TamTerm term, final SSH ssh) {
		try {
			// Display number 0 is passed through to the SSH layer as given.
			ssh.requestX11Forwarding("127.0.0.1", 0);
		} catch (IOException ev) {
			ByteArrayOutputStream wr = new ByteArrayOutputStream();
			if (term.debug) {
				ev.printStackTrace(new PrintWriter(wr, true));
				ev.printStackTrace();
			}
			Display.create(term, "TamTerm: Error", "" + ev.toString() + "\n" + wr.toString());
		}
	}

	protected static void openMsgPort(final TamTerm term, final SSH ssh) {
		final PortForwardDialog dialog = new PortForwardDialog(term);
		if (!dialog.ok) return;

		// Values are parsed on the calling thread before the listener thread starts; a non-numeric
		// port throws out of this method, uncaught here.
		final int localPort = dialog.getLocalPort();
		final String remoteHost = dialog.getRemoteHost();
		final int remotePort = dialog.getRemotePort();
		new Thread() {
			public void run() {
				try {
					// Binds to the loopback address only; a backlog of 0 lets ServerSocket use its
					// default.
					ServerSocket server = new ServerSocket(localPort, 0, InetAddress.getByName("127.0.0.1"));
					
					// Loops until accept or opening a channel throws; the catch then shows the
					// error and the thread ends.
					while(true) {
						final Socket ins = server.accept();
						// Each accepted connection gets its own SSH channel to
						// remoteHost:remotePort.
						final int channelID = ssh.openMsgPort(remoteHost, remotePort);
						
						// Copies bytes from the local socket into the SSH channel.
						new Thread() {
							public void run() {
								InputStream is = null;
								OutputStream os = null;
								try {
									is = ins.getInputStream();
									os = ssh.getPublicOutputStream(channelID);

									byte[] data = new byte[1024];
									while (true) {
										// The loop has no exit of its own. It ends through an
										// IOException or an IndexOutOfBoundsException, such as a
										// write handed the -1 that read returns at end of stream.
										os.write(data, 0, is.read(data));
										os.flush();
									}
								} catch (IOException ev) {
								} catch (IndexOutOfBoundsException ev2){
								} finally {
									// Closing the socket's input stream closes the whole socket,
									// as the standard Socket streams do.
									try {
										is.close();
										os.close();
									} catch (IOException ev) {}
								}
							}
						}.start();
						// Copies bytes from the SSH channel back to the local socket, ending the
						// same way as the thread above.
						new Thread() {
							public void run() {
								InputStream is = null;
								OutputStream os = null;
								try {
									is = ssh.getPublicInputStream(channelID);
									os = ins.getOutputStream();
									byte[] data = new byte[1024];
									while (true) {
										os.write(data, 0, is.read(data));
										os.flush();
									}
								} catch (IOException ev) {
								} catch (IndexOutOfBoundsException ev2){
								} finally {
									try {
										is.close();
										os.close();
									} catch (IOException ev) {}
								}
							}
						}.start();
					}
				} catch (Exception ev) {
					ByteArrayOutputStream wr = new ByteArrayOutputStream();
					if (term.debug) {
						ev.printStackTrace(new PrintWriter(wr, true));
						ev.printStackTrace();
					}
					Display.create(term, "TamTerm: Error", "" + ev.toString() + "\n" + wr.toString());
				}
			}
			
		}.start();
	}

	/**
	 * Displays the port forwarding dialogue box.
	 */

	static final class PortForwardDialog extends Dialog {
		private TextField hostname = new TextField(20);
		private TextField localPort = new TextField(5);
		private TextField remotePort = new TextField(5);
		/**
		 * Set true only by the connect button, just before the dialog is disposed.
		 */
		protected boolean ok = false;
		
		/**
		 * Because the dialog is modal, the window that init shows keeps this constructor from
		 * returning until it is closed.
		 */
		public PortForwardDialog(TamTerm term) {
			super(term, "PortForward", true);
			init();
		}
		
		public void init() {
			setBackground(Color.white);

			Container area = new Panel();
			GridBagLayout gbag = new GridBagLayout();
			area.setLayout(gbag);
			add(area, "Center");
			GridBagConstraints c = new GridBagConstraints(); 
			// Each row pairs a label of width 1 with a field that takes the rest of the row,
			// giving three rows.
			c.anchor = GridBagConstraints.WEST;
			
			Label labeln1;
			c.gridwidth = 1;
			gbag.setConstraints(labeln1 = new Label("Local Port:"), c);
			area.add(labeln1);
			c.gridwidth = GridBagConstraints.REMAINDER;
			gbag.setConstraints(localPort, c);
			area.add(localPort);

			c.gridwidth = 1;
			gbag.setConstraints(labeln1 = new Label("Remote Host:"), c);
			area.add(labeln1);
			c.gridwidth = GridBagConstraints.REMAINDER;
			gbag.setConstraints(hostname, c);
			area.add(hostname);
			
			c.gridwidth = 1;
			gbag.setConstraints(labeln1 = new Label("Remote Port:"), c);
			area.add(labeln1);
			c.gridwidth = GridBagConstraints.REMAINDER;
			gbag.setConstraints(remotePort, c);
			area.add(remotePort);

			Container p = new Panel();
			Button button = new Button("connect");
			Button cancel = new Button("cancel");
			add(p, "South");
			p.add(button);
			button.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// ok is set before dispose, so the caller sees it once show returns.
						ok	= true;
						close();
					} }
				);
			p.add(cancel);
			cancel.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						close();
					} }
				);
			addWindowListener(
				new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						close();
					} }
				);
			pack();
			setResizable(false);
			// show blocks here until close disposes the modal dialog.
			show();
		}
		private String getRemoteHost() {
			return hostname.getText();
		}
		private int getLocalPort() {
			// Integer.valueOf throws NumberFormatException for empty or non-numeric text: "80"
			// gives 80, but "" throws.
			return Integer.valueOf(localPort.getText()).intValue(); 
		}
		private int getRemotePort() {
			return Integer.valueOf(remotePort.getText()).intValue(); 
		}
		
		final void close() {
			dispose();
		}
	}

	/**
	 * Ties a Tab to one SSH session and its socket; liveness follows the socket's closed state.
	 */
	protected static final class SSHListener implements TabCommonListener {
		private SSH ssh = null;
		private Socket socket = null;
		public SSHListener(SSH ssh, Socket socket) {
			this.ssh = ssh;
			this.socket = socket;
		}
		public boolean isAlive() {
			return !socket.isClosed();
		}
		
		/**
		 * Closes the SSH layer before the socket. An IOException ends the method quietly, and if
		 * it comes from ssh.close the socket.close line is not reached.
		 */
		public void close() {
			try {
				ssh.close();
				socket.close();
			} catch (IOException ev) {}
		}
	}
	
	/**
	 * Displays the host name and password dialogue box.
	 */

	protected static final class SSHDialog extends Dialog {
		private TextField hostname = new TextField(20);
		private TextField username = new TextField(8);
		private TextField password = new TextField(8);
		private TextField port = new TextField(5);
		/**
		 * Filled in init; its first item, UTF8, is selected by default, since an AWT Choice
		 * selects the first item added.
		 */
		private Choice encording = null;
		protected boolean ok = false;
		
		public SSHDialog(TamTerm term) {
			super(term, "TamTerm: Login", true);
			// Set before init so the field shows 22 when the dialog appears.
			port.setText("22");
			init();
		}
		
		/**
		 * constructor
		 * 
		 * ダイアログを表示し、OKボタンの入力を待つ。
		 */
		public SSHDialog(TamTerm term, String hostname, String user) {
			// this(term) runs init, which shows the modal dialog, so the lines below run only
			// after it has been closed.
			this(term);

			this.hostname.setText(hostname);
			username.setText(user);
			
			// With host and user both filled, focus goes to the password; with the host alone, to
			// the user name; an empty host moves no focus.
			if(getHostname().length() > 0) {
				if(getUsername().length() > 0) {
					password.requestFocus();
				} else {
					username.requestFocus();
				}
			}
		}
		
		
		public void init() {
			setBackground(Color.white);

			Container area = new Panel();
			GridBagLayout gbag = new GridBagLayout();
			encording = new Choice();
			// "EUC_JP(JIS)" makes Tab decode input as EUC_JP through JISconverter and send
			// ISO2022JP.
			encording.add("UTF8");
			encording.add("EUC_JP(JIS)");
			encording.add("SJIS");
			encording.add("EUC_JP");
			area.setLayout(gbag);
			add(area, "Center");
			GridBagConstraints c = new GridBagConstraints(); 
			c.anchor = GridBagConstraints.WEST;
			
			Label labeln1;
			c.gridwidth = 1;
			gbag.setConstraints(labeln1 = new Label("Host Name:"), c);
			area.add(labeln1);
			c.gridwidth = GridBagConstraints.REMAINDER;
			gbag.setConstraints(hostname, c);
			area.add(hostname);

			c.gridwidth = 1;
			gbag.setConstraints(labeln1 = new Label("User Name:"), c);
			area.add(labeln1);
			c.gridwidth = GridBagConstraints.REMAINDER;
			gbag.setConstraints(username, c);
			area.add(username);

			Label label;
			c.gridwidth = 1;
			gbag.setConstraints(label = new Label("Passphrase:"), c);
			area.add(label);
			c.gridwidth = GridBagConstraints.REMAINDER;
			gbag.setConstraints(password, c);
			area.add(password);
			password.setEchoChar('*');
			
			c.gridwidth = 1;
			// This field supplies the port that connect opens its socket to, 22 by default.
			gbag.setConstraints(label = new Label("listen port:"), c);
			area.add(label);
			c.gridwidth = GridBagConstraints.REMAINDER;
			gbag.setConstraints(port, c);
			area.add(port);
			
			c.gridwidth = 1;
			gbag.setConstraints(label = new Label("encording:"), c);
			area.add(label);
			c.gridwidth = GridBagConstraints.REMAINDER;
			gbag.setConstraints(encording, c);
			area.add(encording);
			
			Container p = new Panel();
			Button button = new Button("connect");
			Button cancel = new Button("cancel");

			add(p, "South");
			p.add(button);
			button.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						ok	= true;
						close();
					} }
				);
			p.add(cancel);
			cancel.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						close();
					} }
				);
			addWindowListener(
				new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						close();
					} }
				);
			pack();
			setResizable(false);
			show();
		}
		protected String getHostname() {
			return hostname.getText();
		}
		protected String getUsername() {
			return username.getText();
		}
		protected String getPasswd() {
			return password.getText();
		}
		protected int getPort() {
			// Throws NumberFormatException for non-numeric text, which connect catches.
			return Integer.valueOf(port.getText()).intValue(); 
		}
		protected String getEncording() {
			// The selected label is passed unchanged to Tab as its encoding.
			return encording.getSelectedItem();
		}
		
		/**
		 * Disposing ends the modal show, so the constructor returns.
		 */
		final void close() {
			dispose();
		}
	}
}
