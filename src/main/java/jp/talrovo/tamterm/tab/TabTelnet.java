/*
 * Sets up a telnet terminal tab. connect shows a modal dialog asking for host, port and encoding,
 * opens a socket, and wires two pipe pairs between the terminal and that socket. The tab writes
 * into outputPipe, whose reading end is given to a StreamConnector together with the socket's
 * output stream. A SocketReader thread feeds socket data, minus telnet commands, into
 * outputReceiver. The TabTelnet instance is handed to the Tab as its listener, and its close and
 * isAlive both act on the socket; cancelling or any setup failure yields null.
 */
package jp.talrovo.tamterm.tab;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import jp.talrovo.tam.StreamConnector;
import jp.talrovo.tamterm.Display;
import jp.talrovo.tamterm.TamTerm;

/**
 * telnet接続
 */
public final class TabTelnet implements TabCommonListener {
    /**
     * telnetの接続
     */
    private Socket socket = null;

    /**
     * telnetコマンド
     */
    static final byte IAC = (byte) 255;

    /**
     * telnetコマンド Will
     */
    static final byte WILL = (byte) 251;

    /**
     * telnetコマンド Wont
     */
    static final byte WONT = (byte) 252;

    /**
     * telnetコマンド Do
     */
    static final byte DO = (byte) 253;

    /**
     * telnetコマンド Dont
     */
    static final byte DONT = (byte) 254;

    /**
     * 設定ダイアログの表示
     */
    public TelnetDialog show(final TamTerm term) {
        // The dialog is modal and its constructor shows it, so this returns only after the user
        // has dismissed it.
        return new TelnetDialog(this, term);
    }

    /**
     * 接続したソケットを指定する
     */
    private void setSocket(final Socket socket) {
        this.socket = socket;
    }

    /**
     * tabを閉じる
     */
    public void close() {
        try {
            // Closing here makes SocketReader's blocked read fail, which ends that thread and
            // closes its pipe.
            this.socket.close();
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生存チェック
     */
    public boolean isAlive() {
        // Turns false once the socket has been closed, either by close here or by SocketReader's
        // cleanup at end of stream.
        return !this.socket.isClosed();
    }

    /**
     * 接続ダイアログを表示する
     */
    static final class TelnetDialog extends Dialog {
        private TextField hostname; // ホスト名入力フィールド
        private TextField port; // ポート情報入力フィールド
        private Choice encording; // 文字エンコード
        protected boolean ok; // 接続ボタンが押されたか
        private final TabTelnet telnet;

        /**
         * コンストラクタ
         */
        public TelnetDialog(final TabTelnet telnet, final TamTerm term) {
            // The third argument makes the dialog modal, with the terminal window as its owner.
            super(term, "TamTerm: Login", true);
            this.telnet = telnet;
            this.hostname = new TextField(20);
            this.port = new TextField(5);
            this.encording = null;
            // ok stays false unless ConnectAction runs, so cancel and window closing need no flag
            // handling of their own.
            this.ok = false;

            // 既定値の設定
            this.port.setText("23");

            // init builds and shows the dialog, so construction does not finish until the dialog
            // is dismissed.
            init();
        }

        public void init() {
            // 背景色を白に設定する
            setBackground(Color.white);

            final Panel panelUp = new Panel();
            final GridBagLayout gbl = new GridBagLayout();
            this.encording = new Choice();
            // The first entry added, UTF8, is the default selection; the chosen label is later
            // passed to Tab as the encoding name.
            this.encording.add("UTF8");
            this.encording.add("EUC_JP(JIS)");
            this.encording.add("SJIS");
            this.encording.add("EUC_JP");

            // グラフィックレイアウトの設定
            panelUp.setLayout(gbl);
            add(panelUp, "Center");

            /**
             * GridBagLayoutの設定
             */
            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridwidth = 1;
            // ホスト名ラベル
            final Label l1 = new Label("Host Name:");
            gbl.setConstraints(l1, gbc);
            panelUp.add(l1);

            // Each label takes one cell and its field takes REMAINDER, ending the row, which gives
            // three label-field rows.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            // ホスト名入力フィールド
            gbl.setConstraints(this.hostname, gbc);
            panelUp.add(this.hostname);

            gbc.gridwidth = 1;
            // ポート名ラベル
            final Label l2 = new Label("listen port:");
            gbl.setConstraints(l2, gbc);
            panelUp.add(l2);

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            // ポート名入力フィールド
            gbl.setConstraints(this.port, gbc);
            panelUp.add(this.port);

            gbc.gridwidth = 1;
            // 文字エンコードラベル
            final Label l3 = new Label("encording:");
            gbl.setConstraints(l3, gbc);
            panelUp.add(l3);

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            // 文字エンコードの選択
            gbl.setConstraints(this.encording, gbc);
            panelUp.add(this.encording);

            // 接続 / キャンセルボタンの配置
            final Panel panelDown = new Panel();
            final Button connect = new Button("connect");
            final Button cancel = new Button("cancel");
            add(panelDown, "South");
            panelDown.add(connect);
            connect.addActionListener(new ConnectAction(this));

            panelDown.add(cancel);
            cancel.addActionListener(new CancelAction(this));

            // ウインドウ閉じるボタン処理
            addWindowListener(new DialogWindowListener(this));

            // ウインドウの大きさを固定にする
            pack();
            setResizable(false);
            // On a modal dialog, show blocks here until one of the listeners calls close.
            show();
        }

        /**
         * Windowを閉じる
         */
        final void close() {
            // dispose releases the window, which also lets the blocked modal show return.
            dispose();
        }

        /**
         * 接続するホスト名
         */
        protected String getHostname() {
            return this.hostname.getText();
        }

        /**
         * 接続するポート情報
         */
        protected int getPort() {
            // Text that is not a plain integer, such as " 23" or an empty field, throws
            // NumberFormatException, which connect's catch-all reports as an error.
            return Integer.valueOf(this.port.getText());
        }

        /**
         * 文字エンコード
         */
        protected String getEncording() {
            // Returns the visible label, for example "SJIS".
            return this.encording.getSelectedItem();
        }
    }

    /**
     * telnetの終了イベント
     */
    final class TelnetListener implements TabCommonListener {
        /**
         * Holds its own socket reference; close and isAlive act on it the same way as the outer
         * class's methods.
         */
        private Socket socket = null;

        private TelnetListener(final Socket socket) {
            this.socket = socket;
        }

        /**
         * tabを閉じる
         */
        public void close() {
            try {
                this.socket.close();
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 生存チェック
         */
        public boolean isAlive() {
            return !this.socket.isClosed();
        }
    }

    // /////////////////////////////////////////////////////
    // static

    /**
     * tabを生成する
     */
    public static Tab connect(final TamTerm term) {
        try {
            final TabTelnet telnet = new TabTelnet();

            // 接続先ホストの入力ダイアログを表示する
            final TelnetDialog td = telnet.show(term);
            // Read after the modal dialog has been disposed, so it reflects which button closed
            // it.
            if (!td.ok) {
                return null; // キャンセル
            }

            // Tab title, for example "...:23" for the default port.
            final String name = td.getHostname() + ":" + td.getPort();

            // TelnetのIO
            final Socket sock = new Socket(td.getHostname(), td.getPort());
            telnet.setSocket(sock);

            // ターミナルが入力する出力パイプ
            final PipedOutputStream outputPipe = new PipedOutputStream();
            // SocketReader connects it when it is built, before the Tab reads it.
            final PipedInputStream outputReceiver = new PipedInputStream();
            // Bytes the tab writes into outputPipe come out of receiverPipe.
            final PipedInputStream receiverPipe = new PipedInputStream(outputPipe);

            // プロトコルレイヤー
            final StreamConnector outputConector = new StreamConnector(receiverPipe, sock.getOutputStream());
            // Started before the Tab is built; received bytes wait in the pipe buffer until the
            // Tab reads them.
            new SocketReader(sock, outputReceiver, outputConector).start();

            // telnet is passed as the listener, so the tab's close and liveness checks go to the
            // socket.
            return new Tab(term, name, outputPipe, outputReceiver, td.getEncording(), telnet);
        }
        catch (final Exception ex) {
            // Stays empty unless debug is on, in which case the message is just the exception text
            // and a newline.
            final ByteArrayOutputStream ostream = new ByteArrayOutputStream();

            if (term.debug) {
                // The autoflush PrintWriter writes the trace into ostream before it is turned into
                // a string.
                ex.printStackTrace(new PrintWriter(ostream, true));
                ex.printStackTrace();
            }

            Display.create(term, "TamTerm: Error", ex.toString() + "\n" + ostream.toString());

            // Null, as with a cancel, tells the caller that no tab was made.
            return null;
        }
    }
}
