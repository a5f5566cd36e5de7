/*
 * Robolectric tests of the BLECFG page API over Bluetooth LE. The page calls jscall with a clas,
 * func and param JSON and reads the answer, while BLECFG sends messages back as evaluated
 * JavaScript. setUp clears the BLE and BLECFG singletons, starts the app, and arms a fake camera
 * whose GATT connection exposes service 6612 with notify characteristic 9076 and write
 * characteristic 9075, recording every write. scan and then connected build on each other, so each
 * test reaches scanning or a live link through them before checking one behaviour.
 */
package www.vscomm.net.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import comm.Application.AppStarter;
import www.vscomm.net.webview.H5WebView;
import www.vscomm.net.webview.JsonBridge;

@RunWith(RobolectricTestRunner.class)
public class BleConfigTest {
    /**
     * The camera's advertised name and address; the scan test shows that a device named Speaker is
     * not reported.
     */
    static final String CAM = "HSCam-A1B2C3", ADDR = "00:11:22:33:44:55";
    H5WebView screen;
    BluetoothAdapter adapter;
    BluetoothDevice cam;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic notify;
    /**
     * Collects the bytes written to 9075 in write order across the whole test.
     */
    ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        // Both singletons would otherwise carry state from an earlier test, so they are cleared
        // before the app starts.
        ReflectionHelpers.setStaticField(BLE.class, "singleton", null);
        ReflectionHelpers.setStaticField(BLECFG.class, "singleton", null);
        screen = AppStarter.start();
        adapter = BluetoothAdapter.getDefaultAdapter();
        cam = device(ADDR, CAM);
        // Runs when the app connects to cam; it keeps the gatt and registers the service for
        // discovery.
        shadowOf(cam).setGattConnectionInterceptor(g -> {
            gatt = g;
            BluetoothGattService s = new BluetoothGattService(uuid("6612"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = new BluetoothGattCharacteristic(uuid("9076"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            s.addCharacteristic(notify);
            // setValue is overridden to record bytes, so only writes made by setting the value are
            // seen.
            s.addCharacteristic(new BluetoothGattCharacteristic(uuid("9075"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0) {
                @Override
                public boolean setValue(byte[] v) {
                    written.write(v, 0, v.length);
                    return super.setValue(v);
                }
            });
            shadowOf(g).addDiscoverableService(s);
        });
    }

    static UUID uuid(String id) {
        // Expands a 16-bit id with the Bluetooth base UUID, so 6612 gives
        // 00006612-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    BluetoothDevice device(String addr, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(addr);
        shadowOf(d).setName(name);
        return d;
    }

    String page(String func, String param) {
        // jscall answers synchronously; idle then runs anything BLECFG posted to the main thread.
        String r = screen.jsBridge.jscall("{\"clas\":\"BLECFG\",\"func\":\"" + func + "\",\"param\":" + param + "}");
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    JSONObject msg() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String js = shadowOf(H5WebView.webView).getLastEvaluatedJavascript();
        // The payload is the quoted argument of the last call; wrapping it in [ ] lets JSONArray
        // unquote the string before it is parsed as an object.
        String q = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
        return new JSONObject(new JSONArray("[" + q + "]").getString(0));
    }

    BluetoothAdapter.LeScanCallback awaitScan(boolean on) throws Exception {
        // Polls up to 200 times with 10 ms real sleeps until scanning is on or off as asked,
        // because the change happens off the test thread.
        for (int i = 0; i < 200 && shadowOf(adapter).getLeScanCallbacks().isEmpty() == on; i++)
            Thread.sleep(10);
        assertEquals(on, !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        return on ? shadowOf(adapter).getSingleLeScanCallback() : null;
    }

    BluetoothAdapter.LeScanCallback scan() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page("create", "{}");
        // A real sleep gives create's background work time before scanEnable.
        Thread.sleep(50);
        page("scanEnable", "{}");
        BluetoothAdapter.LeScanCallback cb = awaitScan(true);
        // A 62-byte advertisement that starts with a flags record: length 2, type 1, value 6.
        cb.onLeScan(cam, -50, Arrays.copyOf(new byte[] {2, 1, 6}, 62));
        shadowOf(Looper.getMainLooper()).idle();
        return cb;
    }

    void connected() throws Exception {
        scan();
        // connect answers 0 only for a name the scan listed; the link comes up when
        // notifyConnection fires.
        assertEquals("{\"errno\":0}", page("connect", "{\"name\":\"" + CAM + "\"}"));
        shadowOf(gatt).notifyConnection(ADDR);
        assertEquals("{\"connect\":1}", msg().getJSONObject("param").toString());
    }

    @Test
    public void createAsksForLocation() throws Exception {
        page("create", "{}");
        JSONObject m = msg();
        assertEquals("BLECFG.permission", m.getString("func"));
        // create without location permission tells the page and asks the system for fine location.
        assertEquals("[\"LOCATION\"]", m.getJSONArray("param").toString());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void scanReportsOnlyHSCamDevices() throws Exception {
        BluetoothAdapter.LeScanCallback cb = scan();
        cb.onLeScan(device("00:11:22:33:44:66", "Speaker"), -60, new byte[62]);
        JSONObject m = msg();
        assertEquals("BLECFG.scanResult", m.getString("func"));
        assertEquals("[{\"name\":\"" + CAM + "\"}]", m.getJSONArray("param").toString());
        page("scanDisable", "{}");
        awaitScan(false);
    }

    @Test
    public void connectAnswers() throws Exception {
        // The error codes: -1024 before create, -1 with no name, 1 for a name the scan never saw,
        // 0 for the listed camera.
        assertEquals("{\"errno\":-1024}", page("connect", "{\"name\":\"" + CAM + "\"}"));
        scan();
        assertEquals("{\"errno\":-1}", page("connect", "{}"));
        assertEquals("{\"errno\":1}", page("connect", "{\"name\":\"HSCam-FFFFFF\"}"));
        assertEquals("{\"errno\":0}", page("connect", "{\"name\":\"" + CAM + "\"}"));
    }

    @Test
    public void connectResultFollowsTheLink() throws Exception {
        connected();
        shadowOf(gatt).notifyDisconnection(ADDR);
        JSONObject m = msg();
        assertEquals("BLECFG.connectResult", m.getString("func"));
        assertEquals("{\"connect\":0}", m.getJSONObject("param").toString());
    }

    @Test
    public void sendWritesTwentyByteFrames() throws Exception {
        connected();
        // A non-ASCII SSID checks that framing counts UTF-8 bytes rather than chars.
        String v = "{\"ssid\":\"Home-客厅\",\"pwd\":\"12345678\"}";
        page("send", new JSONObject().put("value", v).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        byte[] line = (v + "\n").getBytes(StandardCharsets.UTF_8);
        // Through the page a newline is added and the bytes are zero-padded to whole 20-byte
        // frames: this 39-byte value plus newline is exactly 40, two frames; sent directly there
        // is no newline, and the 39 bytes get one zero to reach 40.
        assertArrayEquals(Arrays.copyOf(line, (line.length + 19) / 20 * 20), written.toByteArray());
        written.reset();
        BLECFG.getObj().send(v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        byte[] value = v.getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(Arrays.copyOf(value, (value.length + 19) / 20 * 20), written.toByteArray());
    }

    @Test
    public void quietDevicesCountDownAndTheScanRestarts() throws Exception {
        scan();
        // activeTicks counts down while a listed device stays quiet.
        BLE.BluetoothDeviceArray listed = BLE.getInstance(screen).mLeDevices.get(0);
        listed.activeTicks = 5; // one tick before the rescan
        // Waits in real time for the background tick to lower it to 4, after which scanning is
        // expected to restart.
        for (int i = 0; i < 300 && listed.activeTicks == 5; i++) Thread.sleep(10);
        assertEquals(4, listed.activeTicks);
        shadowOf(Looper.getMainLooper()).idle();
        // A real sleep lets the restart happen before awaitScan checks it.
        Thread.sleep(200);
        awaitScan(true);
    }

    @Test
    public void aListedDeviceThatLostItsNameIsSkipped() throws Exception {
        scan();
        page("destroy", "{}");
        // The device is still cached but has lost its name; create after destroy must leave it out
        // of bleDevMap.
        shadowOf(cam).setName(null);
        page("create", "{}");
        assertTrue(BLECFG.getObj().bleDevMap.isEmpty());
    }

    @Test
    public void notificationLinesReachThePage() throws Exception {
        connected();
        byte[] b64 = Base64.encode("{\"wifi\":1,\"ip\":\"10.0.0.7\"}".getBytes(), Base64.NO_WRAP);
        // The 26-byte JSON gives 36 Base64 chars: p1 carries chars 0 to 19, and p2 carries chars
        // 20 to 35 with the newline at index 16 and zeros after it.
        byte[] p1 = Arrays.copyOf(b64, 20), p2 = Arrays.copyOf(Arrays.copyOfRange(b64, 20, b64.length + 1), 20);
        p2[b64.length - 20] = '\n';
        // A line that is not the JSON goes first, then the JSON split over two notifications; the
        // last message must still be the decoded recv.
        for (byte[] p : new byte[][] {"AAAAA\n".getBytes(), p1, p2}) {
            notify.setValue(p);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, p);
        }
        JSONObject m = msg();
        assertEquals("BLECFG.recv", m.getString("func"));
        assertEquals("10.0.0.7", m.getJSONObject("param").getString("ip"));
    }

    @Test
    public void destroyDropsLinkScanAndInstance() throws Exception {
        connected();
        page("scanEnable", "{}");
        awaitScan(true);
        page("destroy", "{}");
        // destroy disconnects the gatt, stops scanning and drops the instance, so connect answers
        // -1024 again.
        assertFalse(shadowOf(gatt).isConnected());
        awaitScan(false);
        assertEquals("{\"errno\":-1024}", page("connect", "{\"name\":\"" + CAM + "\"}"));
    }

    @Test
    public void unknownClassOrFunctionIsRefused() throws Exception {
        // An unknown clas and an unknown func both answer an object with Errno -1024, capitalised
        // unlike connect's errno, and JsonBridge's local call does the same for an unknown Func.
        assertTrue(screen.jsBridge.jscall("{\"clas\":\"NONE\",\"func\":\"create\",\"param\":{}}").startsWith("{\"Errno\":-1024,"));
        assertEquals(-1024, new JSONObject(page("reboot", "{}")).getInt("Errno"));
        assertEquals(-1024, new JSONObject(new JsonBridge().jsonLocalCall("{\"Func\":\"reboot\"}")).getInt("Errno"));
    }

    @Test
    public void onEventReachesThePage() throws Exception {
        // onEvent messages use the capitalised keys Func, Errno and Param, unlike the lower-case
        // BLECFG messages.
        BLECFG.BLEConfig_onEvent(new JSONObject("{\"step\":2}"), 5);
        JSONObject m = msg();
        assertEquals("BLEConfig_onEvent", m.getString("Func"));
        assertEquals(5, m.getInt("Errno"));
        assertEquals(2, m.getJSONObject("Param").getInt("step"));
    }
}
