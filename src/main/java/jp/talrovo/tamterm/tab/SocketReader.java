/*
 * Background thread that copies a telnet socket's incoming bytes into a pipe read by the terminal
 * tab, and strips telnet commands out of that stream. Each IAC sequence is taken as three bytes.
 * DO requests get an IAC WONT reply written through the shared connector, and all other commands
 * are dropped. When the stream ends or fails, both the pipe and the socket are closed.
 */
package jp.talrovo.tamterm.tab;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;

import jp.talrovo.tam.StreamConnector;

class SocketReader extends Thread {
    private final Socket socket;
    private final StreamConnector sender;
    private final PipedOutputStream out;

    SocketReader(final Socket socket, final PipedInputStream receiverPipe, final StreamConnector outputPipe) throws IOException {
        this.socket = socket;
        this.sender = outputPipe;
        // スレッドの開始を待たずにパイプを繋ぐ。先に Tab が読み始めても "Pipe not connected" にならない
        this.out = new PipedOutputStream(receiverPipe);
    }

    @Override
    public void run() {
        try {
            // socketの読み込みに対して、不要な文字を取り除く
            final InputStream in = this.socket.getInputStream();

            while (true) {
                // read gives 0 to 255, or -1 at end of stream; the -1 test must use the int,
                // because byte 255 (IAC) also casts to -1.
                final int b = in.read();

                // 終了の場合
                if (b == -1) {
                    break;
                }

                // コマンド
                if ((byte) b == TabTelnet.IAC) {
                    // The sequence is assumed to be IAC, command, option; WILL, WONT and DONT are
                    // read and discarded without any reply.
                    final int com = in.read();
                    final int op = in.read();

                    // DO要求にはすべてWONTで応答する
                    if ((byte) com == TabTelnet.DO) {
                        this.sender.write(TabTelnet.IAC);
                        this.sender.write(TabTelnet.WONT);
                        this.sender.write(op);
                    }
                }
                else {
                    out.write(b);
                    // Flushing after each byte notifies a waiting pipe reader, so output shows up
                    // immediately instead of sitting in the pipe.
                    out.flush();
                }
            }
        }
        catch (final IOException e) {
        }
        finally {
            // 終わったらパイプとソケットを閉じ、端末に接続の終わりを知らせる
            try {
                // A socket error also ends the loop silently and reaches here, including one
                // caused by the tab closing the socket from another thread.
                out.close();
                this.socket.close();
            }
            catch (final IOException e) {
            }
        }
    }
}
