// Stand-in for a display panel's control server (part of a device, not rebuilt): a loopback TCP server that reads one
// request frame per connection, records it, and answers it.
package panel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LoopbackPanel implements Closeable {
    /** What the panel was told, one line per request. */
    public final List<String> told = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;

    /** Listens on the loopback address at the port the player's code names. */
    public LoopbackPanel start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(2000);
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                int b;
                while (!complete(request.toByteArray()) && (b = in.read()) >= 0) {
                    request.write(b);
                }
                byte[] reply = answer(request.toByteArray());
                if (reply != null) {
                    socket.getOutputStream().write(reply);
                }
            } catch (IOException e) {
                // the connection ended, or the panel was closed
            }
        }
    }

    /** True once the bytes read hold a whole request frame. */
    protected abstract boolean complete(byte[] request);

    /** The answer to one request, or null to close the connection without one. */
    protected abstract byte[] answer(byte[] request);

    @Override
    public void close() throws IOException {
        server.close();
    }
}
