/*
 * Wraps one Android BluetoothGatt connection and turns its callbacks into calls on four
 * replaceable listener interfaces. initialize must succeed first: connect, readCharacteristic and
 * setCharacteristicNotification return early while no adapter is known. connect opens the link,
 * and the shared mGattCallback then reports the connection, starts service discovery, and forwards
 * discovery results, reads, writes and notifications to whichever listeners are set. Separately,
 * getObject and saveObject keep one string in private SharedPreferences, and serialize and
 * deSerialization convert an SYWBluetoothGatt to and from such a string with Java object
 * serialization.
 */
package www.vscomm.net.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class BluetoothLeClass {
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    /**
     * The only open connection. connect replaces it, close releases it, and every GATT call checks
     * it for null.
     */
    private BluetoothGatt mBluetoothGatt;
    private SYWBluetoothGatt mSYWBluetoothGatt;
    /**
     * Set only when connectGatt returns a connection; nothing here reads it back.
     */
    private String mBluetoothDeviceAddress;
    private static final String TAG = "BLETAG";
    /**
     * Returns the string stored under key blegatt in the private blegatt preferences, or null when
     * none was saved.
     */
    String getObject()
    {
        SharedPreferences sharedPreferences=mContext.getSharedPreferences("blegatt",mContext.MODE_PRIVATE);
        return sharedPreferences.getString("blegatt",null);
    }
    void saveObject(String str)
    {
        SharedPreferences sharedPreferences=mContext.getSharedPreferences("blegatt",mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor =sharedPreferences.edit();
        editor.putString("blegatt",str);
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        editor.commit();
    }
    private SYWBluetoothGatt deSerialization(String str) throws IOException,
                                                                    ClassNotFoundException
    {
        // Reverses serialize: URL-decoding restores the ISO-8859-1 text, whose characters map back
        // one-to-one onto the serialized bytes. The cast throws ClassCastException if the stored
        // object is not an SYWBluetoothGatt.
        String redStr = java.net.URLDecoder.decode(str, "UTF-8");
        ByteArrayInputStream bais = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
        ObjectInputStream ois = new ObjectInputStream(bais);
        SYWBluetoothGatt mSYWBluetoothGatt_ = (SYWBluetoothGatt) ois
                    .readObject();
        ois.close();
        bais.close();
        return mSYWBluetoothGatt_;
    }
    private String serialize(SYWBluetoothGatt mSYWBluetoothGatt_)throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(mSYWBluetoothGatt_);
        // ISO-8859-1 maps every byte from 0 to 255 to exactly one character, so arbitrary
        // serialized bytes survive as text. URL-encoding then keeps that text to plain ASCII; for
        // example, byte 0xE9 becomes character U+00E9, which is encoded as %C3%A9.
        String serStr = baos.toString("ISO-8859-1");
        serStr = java.net.URLEncoder.encode(serStr, "UTF-8");
        oos.close();
        baos.close();
        Log.d("serial", "serialize str =" + serStr);
        return serStr;
    }
    /**
     * Releases the connection and clears the field. Afterwards connect must create a new
     * connection, and repeated calls do nothing.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        Log.e(TAG,"mBluetoothGatt close");
    }
    public BluetoothLeClass(Context c) {
        mContext = c;
    }
    /**
     * Android invokes these callbacks on a Binder thread rather than the main thread, so every
     * listener is called there too.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e(TAG, "onConnectionStateChange:status :"+ status + " newState:"+ newState);
            // Only newState decides what happens. A connected state with a non-zero status is
            // still treated as connected, and intermediate states are ignored.
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                if(mOnConnectListener != null)
                    mOnConnectListener.onConnect(gatt);
                // Discovery runs on the stored field rather than the gatt argument and is skipped
                // when close has cleared the field; the connect listener has already been called
                // either way.
                BluetoothGatt connectedGatt = mBluetoothGatt;
                if (connectedGatt != null) {
                    boolean isOK = connectedGatt.discoverServices();//发现服务
                    if (!isOK){
                        Log.e(TAG, "discoverServices:" + isOK);
                    }
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.e(TAG, "Disconnected from GATT server."+mBluetoothGatt);
                Log.e(TAG,"mOnDisconnectListener."+mOnDisconnectListener);
                if(mOnDisconnectListener != null)
                    mOnDisconnectListener.onDisconnect(gatt);
            }
        }
        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
             super.onServicesDiscovered(gatt, status);

            // A successful discovery with no listener set is logged the same way as a failure.
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            }
            else
            {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt
                , BluetoothGattCharacteristic characteristic
                , int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if(mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicRead(gatt,characteristic,status);
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt
                , BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications carry no status, so 0 is passed, which is the value of
            // BluetoothGatt.GATT_SUCCESS.
            if(mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicRecved(gatt,characteristic,0);
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic
                                                                    characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if(mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicWrite(gatt,characteristic,status);

        }

    };
    /**
     * 连接到GATT服务器
     * 连接是异步的。 @连接（java.lang.String）结果
     * 通过返回@BluetoothGattCallback
     */
    public boolean connect(final String address) {
        Log.e(TAG, "connect....");
        // Fails until initialize has run, since the adapter is set only there.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Close any previous connection before creating a new one.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // getRemoteDevice throws IllegalArgumentException for an address not in the form
        // AA:BB:CC:DD:EE:FF instead of returning null.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        //我们要直接连接到设备，因此我们将autoConnect参数设置为false。
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // TRANSPORT_LE, available from M, makes the stack reach dual-mode devices over LE
            // rather than classic Bluetooth.
            mBluetoothGatt = device.connectGatt(mContext, false,
                    mGattCallback,BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        }
        if(mBluetoothGatt==null)
            return false;
        Log.e(TAG, "===>Trying to create a new connection:" + mBluetoothGatt+" address:"+address);
        mBluetoothDeviceAddress = address;
        // True only means the attempt started; success or failure arrives later through
        // onConnectionStateChange.
        return true;
    }
    /**
     * Only asks the stack to drop the link. mBluetoothGatt stays set, so the disconnect callback
     * can still arrive, and close is still needed to release the connection.
     */
    public void disconnect() {
        Log.e(TAG,"mBluetoothGatt disconnect:"+mBluetoothGatt);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }
    /**
     * Returns null when no connection exists; the list holds services only after
     * onServicesDiscovered has succeeded.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }
    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }
    /**
     * Each listener slot holds one object. Setting a new one replaces the old, and setting null
     * silences that event, since every callback checks for null.
     */
    private OnConnectListener mOnConnectListener;
    public interface OnConnectListener {
        public void onConnect(BluetoothGatt gatt);
    }
    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }
    private OnDisconnectListener mOnDisconnectListener;
    public interface OnDisconnectListener {
        public void onDisconnect(BluetoothGatt gatt);
    }
    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    public interface OnServiceDiscoverListener {
        public void onServiceDiscover(BluetoothGatt gatt);
    }
    /**
     * 在BLE上读取
     *
     * @param characteristic 读特性
     * 结果，通过返回@BluetoothGattCallback
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The value arrives later through onCharacteristicRead and the data listener; the boolean
        // returned by the stack is dropped.
        mBluetoothGatt.readCharacteristic(characteristic);
    }
    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }
    private OnDataAvailableListener mOnDataAvailableListener;
    public interface OnDataAvailableListener {
        public void onCharacteristicRead(BluetoothGatt gatt
                , BluetoothGattCharacteristic characteristic
                , int status);
        public void onCharacteristicRecved(BluetoothGatt gatt
                , BluetoothGattCharacteristic characteristic
                , int status);
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic
                                                                    characteristic, int status);
    }
    /**
     * Enables or disables notification on a give characteristic.
     * 启用或禁用供特征的通知。
     * @param characteristic
     * 用于启用通知的特性。
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic
            ,boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            Log.e(TAG, "setCharacteristicNotification false");
            return;
        }
        // Changes only the local Android setting for this characteristic, and its boolean result
        // is dropped.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }
    /**
     * 初始化对所需的引用 蓝牙适配器。
     * @return Return 如果初始化成功，则为true。
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        //对于API级别18及更高版本，请通过
        // BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is fetched once and kept, while the adapter is read again on each call.
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }
    /**
     * 在BLE上写入一个给定的特性。
     * @param characteristic 写特征值的。
     * 结果，通过返回@BluetoothGattCallback
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The characteristic must already hold the value to write. False means no connection, or
        // that the stack refused the write, for example while another GATT operation is pending.
        // True only means the write was queued, with the result reported in onCharacteristicWrite.
        if (mBluetoothGatt == null) {
            Log.e(TAG, "writeCharacteristic false");
            return false;
        }
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            return false;
        }
        return true;
    }

}
