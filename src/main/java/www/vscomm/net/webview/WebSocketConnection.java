package www.vscomm.net.webview;

import android.util.Log;

import com.b.a.a.ap;
import com.b.a.a.aq;
import com.b.a.a.as;
import com.b.a.a.au;
import com.b.a.a.av;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebSocketConnection {
    private final static HashMap<Long, WebSocketConnection> connections = new HashMap<Long, WebSocketConnection>();
    private static long idCounter = 10;
    private long id;
    private long ownerId;
    private String url;
    au factory;
    ap client;

    public WebSocketConnection(long ownerId, String url) {
        this.id = ++idCounter;
        this.ownerId = ownerId;
        this.url = url;
        this.client = null;
        this.factory = new au().a(6000);

    }

    public static WebSocketConnection removeConnection(long tag) {
        synchronized (connections) {
            WebSocketConnection des = connections.get(tag);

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
                if (entry.getValue().ownerId == ownerId) {
                    iter.remove();
                }

            }

        }
    }

    public static long open(long ownerId, String url) {
        removeByOwner(ownerId);
        WebSocketConnection des = new WebSocketConnection(ownerId, url);
        synchronized (connections) {
            connections.put(des.id, des);
        }
        des.connect();
        Log.e("HSWebSocket", "connect=" + des.id);
        return des.id;
    }

    public static void close(long id) {
        final WebSocketConnection des = removeConnection(id);

        if (des != null) {
            des.client.j();
            Log.e("HSWebSocket", "disconnect=" + des.id);
        }
    }

    public static int sendText(long id, String text) {
        final WebSocketConnection des = WebSocketConnection.connections.get(id);

        if (des == null)
            return -5;

        des.send(text);
        return 0;
    }

    public void send(String text) {
        if (client != null && client.a()) {
            client.a(text);
        }
    }


    public void connect() {
        try {
            client = factory.a(this.url).a(6)
                    .a(true)
                    .a(new SocketListener(this))
                    .i();


        } catch (IOException e) {
            e.printStackTrace();
            Log.e("HSWebSocket", e.toString());
            if (WebSocketConnection.removeConnection(this.id) != null) {
                JsBridge.notifyDisconnect(this.id);
            }

        }
    }

    class SocketListener extends aq {
        private WebSocketConnection owner;

        public SocketListener(WebSocketConnection m) {
            owner = m;
        }


        @Override
        public void a(ap websocket, String text) throws Exception {

            super.a(websocket, text);
            JsBridge.notifyText(owner.id, text);

        }

        @Override
        public void a(ap websocket, av serverCloseFrame, av clientCloseFrame,
                      boolean closedByServer) throws Exception {
            super.a(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            if (WebSocketConnection.removeConnection(owner.id) != null) {
                JsBridge.notifyDisconnect(owner.id);
            }
            Log.e("HSWebSocket", "onDisconnected=" + owner.id);
        }

        @Override
        public void a(ap websocket, as cause) throws Exception {
            super.a(websocket, cause);
            if (WebSocketConnection.removeConnection(owner.id) != null) {
                JsBridge.notifyDisconnect(owner.id);
            }
            Log.e("HSWebSocket", "onConnectError=" + owner.id);
        }

        @Override
        public void a(ap websocket,
                      Map<String, List<String>> headers) throws Exception {
            super.a(websocket, headers);

            JsBridge.notifyConnect(owner.id);
            Log.e("HSWebSocket", "webSocket_onConnect=" + owner.id);
        }
    }

}
