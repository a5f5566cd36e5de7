/*
 * Connects a web page to a Bluetooth LE setup flow for devices whose names begin with HSCam.
 * Static methods that take a JSONObject and a Context act as entry points: they create, drive and
 * destroy one shared BLECFG, which wraps the BLE object. Scan and connect events come back as
 * Handler messages, go through messageProcess, and reach the page through JsBridge as
 * BLECFG.scanResult or BLECFG.connectResult. Outgoing text is split into 20-byte chunks for
 * ble.sendData, and bleRecv gathers incoming bytes into lines, Base64-decodes each line into JSON
 * and passes it on as BLECFG.recv. create must run first; before it, connect returns an error and
 * the other entry points do nothing.
 */
package www.vscomm.net.ble;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.webview.H5WebView;
import www.vscomm.net.webview.JsBridge;
import www.vscomm.net.webview.JsonBridge;

public class BLECFG {
    /**
     * Holds only the advertised name. bleDevMap is keyed by the same name, so two devices with one
     * name count as one entry.
     */
    public class BLEDevice {
        String blename;
        public BLEDevice(String _name){
            blename=_name;
        }
    }
    /**
     * Accepts only names that begin with HSCam, for example HSCam01 but not MyHSCam. Null is
     * rejected before logging, and every non-null name is logged.
     */
    boolean blenameFilter(String _name) {
        if (_name == null)
            return false;
        Log.e("BLECFG",_name);
        return _name.indexOf("HSCam")==0;
    }
    /**
     * Field initializers run before this body, so handler and bleDevMap already exist when they
     * are used here. Scanning is stopped and any link is dropped before setHandler routes BLE
     * events to this object.
     */
    public BLECFG(Context context) {
        ble=BLE.getInstance(context);
        ble.scanEnable(false);
        ble.disconnect();
        ble.setHandler(handler);
        // ask for an initial refresh of the scan list
        handler.sendEmptyMessage(BLE.BLE_MSG_RELOAD);
    }
    /**
     * Returns null until the static create has run, and again after the static destroy.
     */
    public static BLECFG getObj(){
        return singleton;
    }
    /**
     * A true result only means the attempt began; the outcome arrives later as
     * BLE_MSG_FIND_CTRLPOINT or BLE_MSG_DISCONNECT.
     */
    public boolean connect(String _bleName){
        // Scanning is switched off before the attempt, and the boolean is ble.connect's result
        // passed straight through.
        ble.scanEnable(false);
        if(ble.connect(_bleName)==true)
            return true;
        return false;
    }
    /**
     * Detaching the handler stops BLE from delivering further messages to this object; the static
     * destroy also drops the singleton.
     */
    public void destroy(){
        ble.disconnect();
        ble.scanEnable(false);
        ble.setHandler(null);
    }
    public void scanEnable(boolean _start) {
        if(_start){
            // Starting a scan clears both the name map and BLE's scan list, so earlier names are
            // reported again only if the new scan sees them; stopping a scan keeps them.
            bleDevMap.clear();
            ble.clearScan();
        }
        ble.scanEnable(_start);
    }
    public boolean send(String _value){
        // The chunks are written on the handler's thread about 2 ms later, so true is returned
        // before any byte is sent and says nothing about delivery.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int lens;
                int offset=0;
                String datastr = _value;
                // Every backslash character is stripped before encoding, so the four characters a,
                // backslash, quote, b go out as the three characters a, quote, b.
                datastr=datastr.replace("\\","");
                byte[] data2;
                // Lengths come from getBytes with the platform default charset, so a non-ASCII
                // character counts as several bytes.
                lens=datastr.getBytes().length;
                byte[] data1= datastr.getBytes();
                // send in chunks of 20 bytes
                while(lens>0){
                    // Each chunk is a fresh 20-byte array, so the last one is padded with zeros.
                    // For example, 45 bytes go out as chunks of 20, 20 and 5 data bytes, the last
                    // followed by 15 zeros.
                    data2=new byte[20];
                    if(lens>20){
                        System.arraycopy(data1,offset,data2,0,20);
                        lens-=20;
                        offset+=20;
                    }else{
                        System.arraycopy(data1,offset,data2,0,lens);
                        lens=0;
                    }
                    ble.sendData(data2);
                }
            }
        }, 2L);
        return true;
    }
    /**
     * Created without a Looper argument, it is bound to the Looper of the thread that constructs
     * BLECFG, so messageProcess and both send runnables run there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            messageProcess(msg);
            super.handleMessage(msg);
        }
    };
    /**
     * Sends the whole current key set each time, not just new names. Nothing is sent while the map
     * is empty, so an emptied list never reaches the page.
     */
    private void notifyBleName(){
        try {
            JSONArray jsonArr = new JSONArray();
            for (String key : bleDevMap.keySet()) {
                JSONObject obj = new JSONObject();
                obj.put("name", key);
                jsonArr.put(obj);
            }
            if (jsonArr.length() > 0)
                JsBridge.invokeWithArray("BLECFG.scanResult", jsonArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * BLE_MSG_RELOAD rebuilds the list from the scan, BLE_MSG_FIND_DEVICE adds one device, and
     * BLE_MSG_FIND_CTRLPOINT and BLE_MSG_DISCONNECT report the connect result as 1 or 0.
     */
    private void messageProcess(Message msg) {
        Bundle bundle = msg.getData();
        int type = msg.what;
        switch (type) {
            case BLE.BLE_MSG_RELOAD: // rebuild the list from the scanned devices
                String bleName;
                // The list is rebuilt from scratch, so names no longer in ble.mLeDevices disappear
                // from the map.
                bleDevMap.clear();
                for (int i = 0; i < ble.mLeDevices.size(); i++) {
                    bleName=ble.mLeDevices.get(i).device.getName();
                    if(blenameFilter(bleName)==false)
                        continue;
                    if (bleDevMap.get(bleName) == null) {
                        bleDevMap.put(bleName,new BLEDevice(bleName));
                    }
                }
                notifyBleName();
                break;
            case BLE.BLE_MSG_FIND_DEVICE: // a single device was found
                // The name arrives as raw bytes under BLE_NAME and is decoded with the platform
                // default charset.
                bleName=new String( bundle.getByteArray("BLE_NAME"));
                if(blenameFilter(bleName)==false)
                    break;
                // Only a name not yet in the map triggers a report, so repeated sightings of one
                // device send nothing new.
                if (bleDevMap.get(bleName) == null) {
                    bleDevMap.put(bleName,new BLEDevice(bleName));
                    notifyBleName();
                }
                break;
            case BLE.BLE_MSG_FIND_CTRLPOINT: // connected
                Log.e("BLETAG","BLE_MSG_FIND_CTRLPOINT");
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("connect", 1);
                    JsBridge.invokeWithObject("BLECFG.connectResult", obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case BLE.BLE_MSG_DISCONNECT: // connection failed
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("connect", 0);
                    JsBridge.invokeWithObject("BLECFG.connectResult", obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Device updates are accepted and ignored.
            case BLE.BLE_MSG_DEVICE_UPDATE:

                break;
        }
    }
    /**
     * Keyed by advertised name. messageProcess fills it, and both scanEnable(true) and every
     * reload clear it.
     */
    public HashMap<String, BLEDevice> bleDevMap=new HashMap<String,BLEDevice>();
    private BLE ble;

    /**
     * Wraps js and errno into an object with Func set to BLEConfig_onEvent and notify set to 1,
     * then hands it to JsonBridge.dispatch. JSON errors are only printed.
     */
    public static void BLEConfig_onEvent(JSONObject js, int errno){
        try {
            JSONObject obj = new JSONObject();
            obj.put("Param", js);
            obj.put("Func", "BLEConfig_onEvent");
            obj.put("Errno", errno);
            obj.put("notify", 1);
            JsonBridge.dispatch(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String create(JSONObject js, Context context){
        // Below Android M nothing is checked. From Q onward fine location is required, while M
        // through P require coarse location. When the permission is missing it is requested with
        // request code 111, and the page is told through BLECFG.permission: as an array holding
        // LOCATION on Q and later, or as an object with location set to false before Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(H5WebView.instance, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION}, 111);
                    ActivityCompat.shouldShowRequestPermissionRationale(H5WebView.instance,
                            Manifest.permission.READ_CONTACTS);
                    JSONArray arr=new JSONArray();
                    arr.put("LOCATION");
                    JsBridge.invokeWithArray("BLECFG.permission",arr);
                }
            } else {
                if(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(H5WebView.instance,new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION},111);
                    ActivityCompat.shouldShowRequestPermissionRationale(H5WebView.instance,
                            Manifest.permission.READ_CONTACTS);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("location","false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JsBridge.invokeWithObject("BLECFG.permission",obj);
                }
            }
        }

        // The singleton is created even while a permission is still missing, and a second create
        // keeps the existing one.
        if(singleton==null)
            singleton = new BLECFG(context);
        return "";
    }

    /**
     * With no singleton this does nothing; afterwards create builds a fresh BLECFG.
     */
    public static String destroy(JSONObject js, Context context){
        if(singleton!=null){
            singleton.destroy();
            singleton=null;
        }
        return "";
    }
    /**
     * Result codes: -1024 when create has not run, -1 when js has no name string, 0 when the
     * connect attempt started, and 1 when BLE refused it. The final outcome arrives later as
     * BLECFG.connectResult.
     */
    public static String connect(JSONObject js,Context context){
        if(singleton==null)
            return "{\"errno\":-1024}";
        try {
            String bleName=js.getString("name");
            singleton.scanEnable(false);
            if(singleton.connect(bleName)==true)
                return "{\"errno\":0}";
        } catch (JSONException e) {
            e.printStackTrace();
            return "{\"errno\":-1}";
        }
        return "{\"errno\":1}";
    }
    /**
     * Both scan calls do nothing before create, and enabling also clears the names found so far.
     */
    public static String scanEnable(JSONObject js,Context context){
        if(singleton!=null)
            singleton.scanEnable(true);
        return "";
    }
    public static String scanDisable(JSONObject js,Context context){
        if(singleton!=null)
            singleton.scanEnable(false);
        return "";
    }
    /**
     * Unlike the instance send, this keeps backslashes and appends a newline. A missing value key
     * is only printed, and nothing is sent.
     */
    public static String send(final JSONObject js, Context context){
        if(singleton==null)
            return "";
        // Captured here so the runnable still uses this BLE object even if destroy clears
        // singleton before the runnable runs.
        final BLE ble=singleton.ble;
        singleton.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String line=null;
                try {
                    line = js.getString("value");
                    line=line+"\n";
                    int lens=line.getBytes().length;
                    byte[] data2;
                    byte[] data1=line.getBytes();
                    int offset=0;
                    while(lens>0){
                        data2=new byte[20];
                        // Because of >=, a value of exactly 20 bytes goes out as one full chunk.
                        // The value abc becomes 4 bytes with the newline, sent as one chunk padded
                        // with 16 zeros.
                        if(lens>=20){
                            System.arraycopy(data1,offset,data2,0,20);
                            lens-=20;
                        }else{
                            System.arraycopy(data1,offset,data2,0,lens);
                            lens=0;
                        }
                        ble.sendData(data2);
                        // The offset moves by 20 after every chunk, including the last, after
                        // which it is no longer read.
                        offset+=20;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, 2L);
        return "";
    }
    private static BLECFG singleton=null;
    public final static byte ACK_FLAG=(byte)0x80;
    public final static byte DOOR_CMD_READ=(byte)0x02;
    final static byte MD5_FLAG=(byte)0x01;
    final static byte SYNC_FLAG=(byte)0x80;
    private static byte[] blePwd16=new byte[16];
    private static byte[] bleRandKey=new byte[16];
    /**
     * Counts the bytes in the current partial line. It starts at -1, and bleRecv turns any
     * negative value into 0 before storing a byte.
     */
    static int recvlens=-1;
    static byte gdoor_index;
    static byte gdoor_sync_index;
    static short secureIndex;
    /**
     * Holds the current line. bleRecv stores at most 4095 bytes, so index recvlens is always free
     * for the terminating 0.
     */
    static byte[] bleBufferArray=new byte[4096];
    /**
     * Time of the previous bleRecv call. It starts at 0, so the first call always discards any
     * partial line.
     */
    static long prev_recv_ms;
    static String TAG="BLETAG";
    /**
     * Reads the bytes one at a time and appends them to bleBufferArray until a byte of value 13 or
     * less ends the line. Java bytes are signed, so bytes from 0x80 upward also end a line, as do
     * zero bytes. The partial line is kept across calls, so one line may span many packets. Always
     * returns 0.
     */
    public static int bleRecv(byte[] data,int lens,Handler handler){
        long now_ms=System.currentTimeMillis();
        // drop a partial line after 3 seconds without data
        if((now_ms-prev_recv_ms)>3000L)
            BLECFG.recvlens=0;
        prev_recv_ms=now_ms;
        for(int i=0;i<lens;i++){
            if(data[i]<=13){
                // Lines of 3 bytes or fewer are discarded, and a line that is not Base64 or does not
                // decode to a JSON object is only logged.
                if(BLECFG.recvlens>3){
                    BLECFG.bleBufferArray[BLECFG.recvlens]=0;
                    try {
                        // Only the first recvlens bytes are decoded, and the result becomes a
                        // String in the platform default charset before JSON parsing.
                        String valueStr=new String(Base64.decode(BLECFG.bleBufferArray,0,BLECFG.recvlens, Base64.DEFAULT));
                        Log.e(TAG,valueStr);
                        JsBridge.invokeWithObject("BLECFG.recv",new JSONObject(valueStr));
                    } catch (JSONException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                }
                // Reset after every terminator, so a pair such as CR LF ends one line and leaves
                // an empty one, which is skipped.
                BLECFG.recvlens=0;
            }else{
                // A full buffer restarts the line at index 0, dropping the 4095 bytes already
                // stored instead of writing past the array.
                if(BLECFG.recvlens<0||BLECFG.recvlens>=BLECFG.bleBufferArray.length-1)
                    BLECFG.recvlens=0;
                BLECFG.bleBufferArray[BLECFG.recvlens++]=data[i];
            }
        }
        // A partial line longer than 2048 bytes at the end of a call is dropped, so the 4095-byte
        // limit is reached only within a single call.
        if(BLECFG.recvlens>2048)
            BLECFG.recvlens=0;
        return 0;

    }

}
