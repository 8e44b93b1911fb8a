/*
 * Stand-in for the game's server, which can't be had here: it listens on a free
 * loopback port and echoes each \0-terminated message, \0 included, back to the
 * connection that sent it. close() stops it and drops its connections.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * An acceptor thread starts one echo thread per connection and records each socket in a
 * lock-guarded list that close() walks; bytes after a connection's last \0 are buffered but never
 * sent back.
 */
public class GameServer {
    private final ServerSocket mServerSocket;
    private final List<Socket> mConnections = new ArrayList<Socket>();

    public GameServer() throws IOException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread("standin-GameServer") {
            public void run() {
                try {
                    while (true) {
                        final Socket connection = mServerSocket.accept();
                        synchronized (mConnections) {
                            mConnections.add(connection);
                        }
                        new Thread("standin-GameServer-echo") {
                            public void run() {
                                echo(connection);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }.start();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public void close() throws IOException {
        mServerSocket.close();
        synchronized (mConnections) {
            for (Socket connection : mConnections) {
                connection.close();
            }
        }
    }

    private static void echo(Socket connection) {
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = connection.getOutputStream();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                message.write(b);
                if (b == 0) {
                    message.writeTo(out);
                    out.flush();
                    message.reset();
                }
            }
        } catch (IOException e) {
            // dropped
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
