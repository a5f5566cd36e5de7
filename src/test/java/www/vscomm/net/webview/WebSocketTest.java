/*
 * Robolectric tests drive the app's JsBridge WebSocket calls against a minimal WebSocket server on
 * loopback that the test itself plays. Each test opens a ServerSocket and asks the bridge to
 * connect. accept() answers the opening handshake by hand, and send and read exchange single small
 * frames. await then polls the shadow WebView's last evaluated JavaScript until the expected
 * HSWebSocket callback appears. The order matters: connect, accept, then await onConnect, before
 * any frame is sent or read.
 */
package www.vscomm.net.webview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import comm.Application.AppStarter;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
    private JsBridge hsjs;

    @Before
    public void start() throws Exception {
        // Runs before every test, so each test uses the bridge returned by its own
        // AppStarter.start() call.
        hsjs = AppStarter.start().jsBridge;
    }

    @Test
    public void pageTalksToServer() throws Exception {
        try (ServerSocket ss = server()) {
            // The returned id names this connection in every later bridge call and in the page
            // callbacks.
            long id = hsjs.webSocketConnect(7, url(ss));
            // This blocks until the bridge opens the TCP connection and sends its upgrade request;
            // onConnect can only appear after the 101 reply written here.
            Socket s = accept(ss);
            await("onConnect(" + id + ")");
            // 0x81 is a final text frame; the 9-byte payload contains quotes to check escaping.
            send(s, 0x81, "hi \"page\"".getBytes(UTF_8));
            // The text reaches the page as a quoted string argument, with its inner quotes
            // backslash-escaped.
            await("onText(" + id + ",\"hi \\\"page\\\"\")");
            // 0 means the frame was sent; read then sees opcode 1 (text) with the unmasked
            // payload.
            assertEquals(0, hsjs.webSocketSendText(id, "hello"));
            assertEquals("1:hello", read(s));
            hsjs.webSocketDisconnect(id);
            // Disconnecting sends a close frame (opcode 8); any status bytes after "8:" are not
            // checked.
            assertTrue(read(s).startsWith("8:"));
            // -5 is returned for an id that is no longer open.
            assertEquals(-5, hsjs.webSocketSendText(id, "gone"));
        }
    }

    @Test
    public void closesAndFailuresReachThePageOnce() throws Exception {
        // An id that was never issued also gives -5.
        assertEquals(-5, hsjs.webSocketSendText(999, "x"));
        try (ServerSocket ss = server()) {
            long old = hsjs.webSocketConnect(3, url(ss));
            Socket so = accept(ss);
            await("onConnect(" + old + ")");
            // A second connect with the same first argument replaces the old connection: sends on
            // the old id then fail and its socket receives a close frame.
            long id = hsjs.webSocketConnect(3, url(ss));
            Socket s = accept(ss);
            await("onConnect(" + id + ")");
            assertEquals(-5, hsjs.webSocketSendText(old, "x"));
            assertTrue(read(so).startsWith("8:"));
            so.close();
            // The server starts the close with a two-byte status of 1000; the bridge must answer
            // with its own close frame.
            send(s, 0x88, new byte[] {3, (byte) 0xe8});
            assertTrue(read(s).startsWith("8:"));
            s.close();
            // The page must get onDisconnect exactly once, although both the close frame and the
            // socket end could report it.
            awaitOnce("onDisconnect(" + id + ")");
        }
        // Closing the listener leaves a port that refuses connections, so the connect fails before
        // any handshake; that failure must still reach the page once as onDisconnect.
        ServerSocket closed = server();
        closed.close();
        long id = hsjs.webSocketConnect(4, url(closed));
        awaitOnce("onDisconnect(" + id + ")");
    }

    private static ServerSocket server() throws IOException {
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Makes accept throw after 5 s rather than hang a test whose bridge never connects.
        ss.setSoTimeout(5000);
        return ss;
    }

    private static String url(ServerSocket ss) {
        return "ws://127.0.0.1:" + ss.getLocalPort() + "/ws";
    }

    private static Socket accept(ServerSocket ss) throws Exception {
        Socket s = ss.accept();
        s.setSoTimeout(5000);
        InputStream in = s.getInputStream();
        StringBuilder h = new StringBuilder();
        // Reads one byte at a time up to the blank line, so no bytes of later frames are consumed
        // into a buffer and lost to read().
        while (h.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) throw new EOFException();
            h.append((char) c);
        }
        Matcher m = Pattern.compile("(?i)Sec-WebSocket-Key: *(\\S+)").matcher(h);
        assertTrue(m.find());
        // Builds Sec-WebSocket-Accept as RFC 6455 defines it: the Base64 of the SHA-1 of the
        // client key joined with the fixed GUID.
        byte[] sha = MessageDigest.getInstance("SHA-1")
                .digest((m.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF_8));
        s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Accept: "
                + Base64.getEncoder().encodeToString(sha) + "\r\n\r\n").getBytes(UTF_8));
        return s;
    }

    /**
     * Writes one unmasked server frame, with head as the first byte (FIN plus opcode) and a
     * one-byte length, so payloads must stay under 126 bytes.
     */
    private static void send(Socket s, int head, byte[] p) throws IOException {
        s.getOutputStream().write(new byte[] {(byte) head, (byte) p.length});
        s.getOutputStream().write(p);
    }

    private static String read(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // The low 4 bits give the opcode and the low 7 bits the length; the mask bit is dropped
        // because the code expects every client frame to be masked and shorter than 126 bytes.
        int op = in.readUnsignedByte() & 15, n = in.readUnsignedByte() & 127;
        byte[] k = new byte[4], p = new byte[n];
        in.readFully(k);
        in.readFully(p);
        // Unmasks the payload by XOR with the 4-byte key, cycling through it.
        for (int i = 0; i < n; i++) p[i] ^= k[i % 4];
        return op + ":" + new String(p, UTF_8);
    }

    private static String last() {
        return shadowOf(H5WebView.webView).getLastEvaluatedJavascript();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s). Each pass idles the main looper so that
     * JavaScript calls posted there run, then the final assert reports the last call seen.
     */
    private static void await(String call) throws InterruptedException {
        String js = "javascript:HSWebSocket." + call;
        for (int i = 0; i < 500 && !js.equals(last()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(js, last());
    }

    /**
     * After the expected call, evaluates the marker "mark" and idles for about 300 ms. Any
     * JavaScript evaluated after the marker in that time replaces it and fails the assert, which
     * catches a second callback.
     */
    private static void awaitOnce(String call) throws InterruptedException {
        await(call);
        H5WebView.webView.evaluateJavascript("mark", null);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("mark", last());
    }
}
