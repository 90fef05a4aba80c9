/*
 * Sends one request to a local service on a given port over TCP and returns whatever reply bytes
 * arrive. Each call opens a new socket and closes it at the end. The caller's predicate decides
 * when the reply is complete.
 */
package app.device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import uk.org.galrivio.log.Log2;

// Loopback IPC client: one short-lived request per call, with an overall read deadline.
public final class LoopbackSocketClient {
    private static final String TAG = "LoopbackSocketClient";
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int READ_TIMEOUT_MS = 2000;
    private static final int RESPONSE_BUFFER_SIZE = 256;

    public final int port;

    public LoopbackSocketClient(int port) {
        this.port = port;
    }

    // Sends the command, then reads until the checker accepts the response, the stream ends or the deadline passes.
    public final byte[] send(byte[] command, Predicate<byte[]> reschedChecker) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Socket socket = new Socket()) {
            // Only the local loopback address is used; a failed connect is logged and gives an
            // empty array.
            socket.connect(new InetSocketAddress("127.0.0.1", port), CONNECT_TIMEOUT_MS);
            // The socket timeout bounds each single read, and the deadline below bounds the whole
            // loop.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(command);
            outputStream.flush();
            InputStream inputStream = socket.getInputStream();
            byte[] buffer = new byte[RESPONSE_BUFFER_SIZE];
            // The deadline starts after the write and is checked only after a read returns data; a
            // stalled read ends by SocketTimeoutException.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(READ_TIMEOUT_MS);
            while (true) {
                int read = inputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
                // The checker receives a fresh copy of everything read so far, not just the newest
                // chunk.
                if (reschedChecker.test(out.toByteArray())) {
                    break;
                }
                // For example, if 10 bytes arrive every 1.5 s, reads finish at 1.5 s and 3.0 s,
                // and the loop stops after the second.
                if (System.nanoTime() >= deadline) {
                    Log2.setTag(TAG).info("send: overall read deadline reached");
                    break;
                }
            }
        } catch (SocketTimeoutException e) {
            Log2.setTag(TAG).info("send: read timed out after %sms", READ_TIMEOUT_MS);
        } catch (Exception e) {
            Log2.setTag(TAG).error("send: %s", e.getMessage());
        }
        // Partial data is returned after a timeout or error, and the result is never null.
        return out.toByteArray();
    }

}
