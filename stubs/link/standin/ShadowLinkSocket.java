// Stand-in LINK's radio: a shadow of BluetoothSocket whose streams carry bytes to and from the
// stand-in LINK, queue-backed, so that any thread of the app may read or write.
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

@Implements(BluetoothSocket.class)
public class ShadowLinkSocket extends ShadowBluetoothSocket {

    Link link;
    private boolean connected;
    private boolean closed;
    private final ArrayDeque<Byte> toApp = new ArrayDeque<>();

    private final InputStream input = new InputStream() {
        @Override
        public int available() {
            synchronized (toApp) {
                return toApp.size();
            }
        }

        @Override
        public int read() throws IOException {
            synchronized (toApp) {
                while (toApp.isEmpty()) {
                    if (closed)
                        return -1;
                    try {
                        toApp.wait(10);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return toApp.poll() & 0xFF;
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0)
                return 0;
            int first = read();
            if (first < 0)
                return -1;
            buffer[offset] = (byte) first;
            int count = 1;
            synchronized (toApp) {
                while (count < length && !toApp.isEmpty())
                    buffer[offset + count++] = toApp.poll();
            }
            return count;
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            if (closed || !link.reachable)
                throw new IOException("socket closed");
            byte[] chunk = new byte[length];
            System.arraycopy(bytes, offset, chunk, 0, length);
            // Replies from the link are queued before write returns, so they can be read at once,
            // whereas a real BluetoothSocket delivers the peer's answer later, from the remote
            // device.
            for (byte[] reply : link.receive(chunk))
                synchronized (toApp) {
                    for (byte b : reply)
                        toApp.add(b);
                    toApp.notifyAll();
                }
        }
    };

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (link == null) {
            super.connect();
            return;
        }
        if (closed || !link.reachable)
            throw new IOException("LINK out of reach");
        // Connecting only sets a flag once the link is reachable; unlike BluetoothSocket, no radio
        // connection is attempted, so the call never blocks.
        connected = true;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return link == null ? super.isConnected() : connected && !closed;
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link == null ? super.getInputStream() : input;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link == null ? super.getOutputStream() : output;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (link == null) {
            super.close();
            return;
        }
        closed = true;
        synchronized (toApp) {
            toApp.notifyAll();
        }
    }
}
