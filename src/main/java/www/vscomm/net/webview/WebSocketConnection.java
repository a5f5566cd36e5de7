/*
 * Keeps websocket connections opened for the page, each under its own numeric id, and relays their
 * events back to JavaScript through JsBridge. open registers a connection in the static map before
 * starting an asynchronous connect. The listener then reports connect, text and disconnect events
 * by connection id. Whichever path first removes an id from the map acts on it: close, a failed
 * connect or a disconnect. So the page gets at most one disconnect per connection, and none after
 * it called close itself.
 */
package www.vscomm.net.webview;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebSocketConnection {
    /**
     * Live connections by id. Every read and write locks on this map, because the bridge thread
     * and the socket library's threads both touch it.
     */
    private final static HashMap<Long, WebSocketConnection> connections = new HashMap<Long, WebSocketConnection>();
    /**
     * Shared id source, so the first connection gets 11 and the next gets 12.
     */
    private static long idCounter = 10;
    private long id;
    private long ownerId;
    private String url;
    WebSocketFactory factory;
    WebSocket client;

    public WebSocketConnection(long ownerId, String url) {
        this.id = ++idCounter;
        this.ownerId = ownerId;
        this.url = url;
        this.client = null;
        // A connection that is not established within 6000 ms fails through onConnectError.
        this.factory = new WebSocketFactory().setConnectionTimeout(6000);

    }

    public static WebSocketConnection removeConnection(long tag) {
        synchronized (connections) {
            WebSocketConnection des = connections.get(tag);

            // Only the first caller for an id gets the connection back; later callers get null.
            // Callers use that result to decide whether to notify the page.
            if (des != null) {
                connections.remove(des.id);
                return des;
            }
        }
        return null;
    }

    public static void removeByOwner(long ownerId) {
        synchronized (connections) {
            Iterator<Map.Entry<Long, WebSocketConnection>> iter = connections.entrySet().iterator();
            Map.Entry<Long, WebSocketConnection> entry;

            while (iter.hasNext()) {
                entry = iter.next();
                // Keeps at most one connection per owner tag. The earlier socket is disconnected
                // after its id is already gone from the map, so its onDisconnected sends nothing
                // to the page.
                if (entry.getValue().ownerId == ownerId) {
                    entry.getValue().client.disconnect();
                    iter.remove();
                }

            }

        }
    }

    public static long open(long ownerId, String url) {
        removeByOwner(ownerId);
        WebSocketConnection des = new WebSocketConnection(ownerId, url);
        synchronized (connections) {
            // The connection is in the map before connect starts, so an immediate failure or
            // callback can find and remove it.
            connections.put(des.id, des);
        }
        des.connect();
        Log.e("HSWebSocket", "connect=" + des.id);
        return des.id;
    }

    public static void close(long id) {
        final WebSocketConnection des = removeConnection(id);

        if (des != null) {
            // The id was removed before disconnecting, so the listener's onDisconnected finds
            // nothing and the page gets no event for a close it asked for.
            des.client.disconnect();
            Log.e("HSWebSocket", "disconnect=" + des.id);
        }
    }

    public static int sendText(long id, String text) {
        final WebSocketConnection des;
        synchronized (connections) {
            des = WebSocketConnection.connections.get(id);
        }

        if (des == null)
            return -5;

        // A result of 0 only means the id was found, because send drops the text while the socket
        // is not open.
        des.send(text);
        return 0;
    }

    public void send(String text) {
        if (client != null && client.isOpen()) {
            client.sendText(text);
        }
    }


    public void connect() {
        try {
            // connectAsynchronously returns at once and reports the outcome to SocketListener. The
            // frame queue size is set to 6, and a close without a close frame from the server is
            // allowed.
            client = factory.createSocket(this.url).setFrameQueueSize(6)
                    .setMissingCloseFrameAllowed(true)
                    .addListener(new SocketListener(this))
                    .connectAsynchronously();


        } catch (IOException e) {
            // createSocket can throw before any listener runs, so this path removes the connection
            // and notifies the page itself.
            e.printStackTrace();
            Log.e("HSWebSocket", e.toString());
            if (WebSocketConnection.removeConnection(this.id) != null) {
                JsBridge.notifyDisconnect(this.id);
            }

        }
    }

    class SocketListener extends WebSocketAdapter {
        private WebSocketConnection owner;

        public SocketListener(WebSocketConnection m) {
            owner = m;
        }


        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {

            super.onTextMessage(websocket, text);
            // Text is forwarded with the connection id, not the owner tag.
            JsBridge.notifyText(owner.id, text);

        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                      boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            if (WebSocketConnection.removeConnection(owner.id) != null) {
                JsBridge.notifyDisconnect(owner.id);
            }
            Log.e("HSWebSocket", "onDisconnected=" + owner.id);
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception {
            super.onConnectError(websocket, cause);
            if (WebSocketConnection.removeConnection(owner.id) != null) {
                JsBridge.notifyDisconnect(owner.id);
            }
            Log.e("HSWebSocket", "onConnectError=" + owner.id);
        }

        @Override
        public void onConnected(WebSocket websocket,
                      Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);

            // Connect events leave the map untouched, so the connection stays registered for
            // sendText and close.
            JsBridge.notifyConnect(owner.id);
            Log.e("HSWebSocket", "webSocket_onConnect=" + owner.id);
        }
    }

}
