/*
 * Finds nearby BLE devices whose names pass a prefix filter, tracks them with a per-second
 * countdown, connects to one by name, and exchanges bytes with it through a write characteristic
 * and a notify characteristic. Public calls post codes to myHandle, and messageProcess handles
 * them on that handler's thread. Scan starts and stops run in order on a single worker thread,
 * while a background thread ages the device entries once per second. Results go out as BLE_MSG_
 * codes to the handler given in setHandler. The expected order is getInstance, setHandler,
 * scanEnable, then connect, and sendData only after BLE_MSG_FIND_CTRLPOINT has arrived.
 */
package www.vscomm.net.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single shared instance is handed out by getInstance, and the Runnable run method does nothing.
 */
public class BLE  implements Runnable{
		final String TAG = "BLETAG";
	/**
	 * The MSG_ and ON_MSG_ codes, and BLE_MSG_CLEAR_SCAN, are handled by messageProcess; the other
	 * BLE_MSG_ codes used here are sent out to mMsgHandler.
	 */
	public static final int ON_MSG_CONNECT = 25;
	public static final int ON_MSG_DISCONNECT = 26;
	public static final int ON_MSG_DISCOVER_SERVICE = 27;
	public static final int ON_MSG_REMOVE = 28;	
	public static final int BLE_MSG_FIND_SERVICE = 104;
	public static final int BLE_MSG_FIND_CTRLPOINT = 97;
	public static final int BLE_MSG_FIND_DEVICE = 96;
	public static final int BLE_MSG_DEVICE_DELETE = 95;
	public static final int BLE_MSG_CLEAR_SCAN = 94;
	public static final int BLE_MSG_DEVICE_UPDATE = 101;

	public static final int BLE_MSG_SETPWDOK = 106;
	public static final int BLE_MSG_NEED_SETPWD = 0x88;
	public static final int BLE_MSG_GETPWDOK = 107;
	public static final int BLE_MSG_PWDERR = 109;
	public static final int BLE_MSG_SMARTDOOR_DATA = 108;
	public static final int BLE_MSG_RELOAD = 112;
	

	public static final int BLE_MSG_CONNECTED = 102;
	public static final int BLE_MSG_DISCONNECT = 103;

	/**
	 * True while the adapter scan is running; it is written only inside the scanExecutor task and
	 * read by the tick thread and MSG_RESCAN.
	 */
	private boolean scanenable = false;
	public static final int MSG_SCAN_ENABLE = 0;
	public static final int MSG_SCAN_DISABLE = 1;
	public static final int MSG_CONNECT = 2;
	public static final int MSG_DISCONNECT = 3;
	public static final int MSG_SCAN_RESULT = 4;
	public static final int MSG_SCAN_RESULT_NEW = 5;
	public static final int MSG_RESCAN = 6;
	private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
	/**
	 * Starting tick count for a tracked device; the tick thread removes one tick per second while
	 * scanning, so an entry lasts about nine seconds unless refreshed.
	 */
	private static final int BLE_ACTIVES = 9;
	private static BLE singleton = null;
	private static Context mCtx = null;
	
	
	public BluetoothManager mBluetoothManager;
	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothLeScanner bluetoothLeScanner;
	/**
	 * Devices reported to the client, one entry added per MSG_SCAN_RESULT_NEW; connect, getAddress
	 * and setWritePoint search it in order.
	 */
	public ArrayList<BluetoothDeviceArray> mLeDevices;
	/**
	 * The entry chosen by connect, whose characteristic is the target of sendData; null when not
	 * connected.
	 */
	public BluetoothDeviceArray connectBluetoothDevice;
	
	/**
	 * Queue of GATT objects whose services were discovered, filled on the callback thread and
	 * drained by ON_MSG_DISCOVER_SERVICE under the lock on this BLE object.
	 */
	private ArrayList<BluetoothGatt> arrayListGatt;
	/**
	 * Every distinct device seen by the scan; its index travels as msg.arg1 of
	 * MSG_SCAN_RESULT_NEW.
	 */
	private ArrayList<BluetoothDevice> arrayListDevice;
	
	private Handler mHandler;
	/**
	 * Created in the constructor on the calling thread's Looper, so messageProcess runs on that
	 * thread.
	 */
	public Handler myHandle;
	
	/**
	 * Client handler set by setHandler; while it is null most outgoing notices are skipped.
	 */
	private Handler mMsgHandler;
	/**
	 * Last advertised status bytes for one device name, compared against each new advertisement.
	 */
	public class DeviceBDInfo{
		long date;
		byte ver;
		byte sync;
		byte g4_sim_status;
		byte g4_step_status;
		byte connected4g;
		byte pwcap;
		
	}
	
	/**
	 * Keyed by device name, so devices that share a name share one status record.
	 */
	public Map<String,DeviceBDInfo> devBDInfo = new HashMap<String,DeviceBDInfo>();
	
	 /**
	  * One tracked device, the characteristic used for writes once found, and the countdown the
	  * tick thread decrements.
	  */
	 public class BluetoothDeviceArray{
		 
		 public BluetoothDevice device;
		 public BluetoothGattCharacteristic characteristic;
		 public int activeTicks;
		 
	}

	
	 private  BluetoothLeClass mBLE;
	    private BluetoothLeClass.OnConnectListener mOnServiceConnect= new BluetoothLeClass.OnConnectListener() {
	        @Override
	        public void onConnect(BluetoothGatt gatt) {
	        Log.e(TAG,"OnConnectListener");
	        if(mMsgHandler != null)
        	{
	        	Log.e(TAG,"OnConnectListener:"+BLE_MSG_CONNECTED);
				mMsgHandler.sendEmptyMessage(BLE_MSG_CONNECTED);
        	}
	        }
	    };
	
	    /**
	     * On disconnect the client is told first, then the connected entry is dropped and the
	     * connection closed, so sendData returns -1 afterwards.
	     */
	    private BluetoothLeClass.OnDisconnectListener mOnServiceDisconnect = new BluetoothLeClass.OnDisconnectListener() {
	        @Override
	        public void onDisconnect(BluetoothGatt gatt) {
	        Log.e(TAG,"OnDisconnectListener");
	        if(mMsgHandler != null)
	    	{
	    		Log.e(TAG,"OnDisconnectListener:"+BLE_MSG_DISCONNECT);
	    		mMsgHandler.sendEmptyMessage(BLE_MSG_DISCONNECT);
	    	}
	        connectBluetoothDevice = null;
	        mBLE.close();
	        }
	    };
	
	    /**
	     * Queues the GATT under the same lock messageProcess takes, then asks myHandle to process
	     * the queue.
	     */
	    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
	        @Override
	        public void onServiceDiscover(BluetoothGatt gatt) {
	           if(gatt != null){
	        	   synchronized (BLE.this){
	        		   arrayListGatt.add(gatt);
	        	   }
	        	  myHandle.sendEmptyMessage(ON_MSG_DISCOVER_SERVICE);
	           }
	        }
	    };
	
	    /**
	     * Counts failed write callbacks, capped at 5, and reset to 0 by a successful write or by
	     * each sendData call.
	     */
	    private int resendCnt = 0;
	    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
	        @Override  
	        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	        	Log.i(TAG, "mOnDataAvailable "+"r");

	        	byte[] value = characteristic.getValue();
	        
	        }
	        
	        @Override  
	        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	        	if(mMsgHandler != null)
	        	{
		        	
		        	if(status != BluetoothGatt.GATT_SUCCESS)
		        	{
		        		if(resendCnt < 5)
		        			resendCnt++;
		        	}
		        	if(status == BluetoothGatt.GATT_SUCCESS)
		        	{
		        		resendCnt = 0;
		        	}
	        	}
	        
	        }
	        
	        @Override  
	        public void onCharacteristicRecved(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	        	byte[] value = characteristic.getValue();
	        
	        	// Empty notifications are dropped; any other payload goes with its length to
	        	// BLECFG.bleRecv, which gets mMsgHandler for its replies.
	        	if(value.length > 0)
	        		BLECFG.bleRecv(value,value.length,mMsgHandler);
	        }
	    };
	    
	     
	    boolean clearResult = false;
	   

		/**
		 * Scan results only raise BLE_MSG_DEVICE_UPDATE when a device's advertised status bytes
		 * change; any exception, such as reading past a short record, drops that result silently.
		 */
		private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
	    	@Override
	        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord){
	    	
			try{	
				String name = device.getName();
				
				
				if((!blenameFilter(name)))
					return ;

				DeviceBDInfo bi =devBDInfo.get(name);
				
				// A new name starts with zeroed status and pwcap 110, so its first advertisement
				// whose status bytes differ from these counts as a change.
				if(bi == null) {
					 bi = new DeviceBDInfo();	
					bi.date = 0;
					bi.sync = 0;
					bi.pwcap = 110;
					devBDInfo.put(name, bi);
				}
				

				boolean findit = false;
				
				int flen,at;
				// The device is registered before the record is parsed, so it is listed even when
				// its status is unchanged or no manufacturer entry is found.
				addDevice(device);
				
				// walk the advertising records looking for the manufacturer-specific (0xff) entry
				for(at = 0;at < 30;)
				{
					// Each advertising entry is a length byte, then a type byte, then length-1
					// data bytes, so the next entry starts at at+flen+1.
					flen = scanRecord[at];
					if((scanRecord[at+1] == (byte)0xff))
					{
						bi.ver = scanRecord[at+2];
						
						
						
						// The version is the first data byte and the status bytes begin four bytes
						// later; for an entry at offset 0 that is ver = scanRecord[2], then sim,
						// step, connected4g and pwcap = scanRecord[5..8].
						at = at + 1 + 4; 
						
						byte g4_sim_status = scanRecord[at+0];
						byte g4_step_status = scanRecord[at+1];
						byte connected4g = scanRecord[at+2];
						byte pwcap = scanRecord[at+3];
						
						
						// Any changed byte among the four stores all four and stops the walk so
						// one update is sent.
						if(bi.pwcap != pwcap || connected4g != bi.connected4g || g4_sim_status != bi.g4_sim_status || g4_step_status != bi.g4_step_status )
						{
							findit = true;
							bi.g4_sim_status = g4_sim_status;
							bi.g4_step_status = g4_step_status;
							bi.connected4g = connected4g;
							bi.pwcap = pwcap;

							break;
						}
						else
						{
							
							// Unchanged status ends the callback with no message.
							return ;
						}
						
						
						
					}
					
					// Only entries starting before offset 30 are examined; if none is
					// manufacturer-specific, findit stays false and nothing is sent.
					at +=(flen+1);
					
					
				}
				
				if(findit == false)
				{
					return ;
				}
				

				if(findit)
				{
					
					Message message = Message.obtain();
		    		message.what = BLE_MSG_DEVICE_UPDATE;
		    		mMsgHandler.sendMessage(message);
				}
				
			}
			catch(Exception e){}

	    	}
	    };
	
	    // accepts only devices whose name starts with "HSCam"
	    boolean blenameFilter(String devName)
	    {
	    	if(devName == null)
	    		return false;
	    	
	    	if(devName.indexOf("HSCam") == 0)
	    	{
	    		return true;
	    	}
	    	
	    	return false;
	    }
	      
	      /**
	       * Sets up the adapter, the connection helper and its four listeners, myHandle, and the
	       * tick thread.
	       */
	      public BLE(Context context){
	      		isExit = false;
	      		mCtx = context;
		        scanenable = false;
	      		arrayListGatt = new ArrayList<BluetoothGatt>();
	      		arrayListDevice = new ArrayList<BluetoothDevice>();
	      		mHandler = new Handler();
	      		
	      		mLeDevices = new ArrayList<BluetoothDeviceArray>();
	      		
	      		mBluetoothManager = (BluetoothManager)mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
	      		mBluetoothAdapter = mBluetoothManager.getAdapter();
	      		
	      		// On any of these early returns myHandle stays null and no tick thread is started.
	      		if(mBluetoothAdapter == null){
	      			return ;
		    	}
	      		
	    		if(!mBluetoothAdapter.enable()){
	    			Log.e("BluetoothLeClass", "BluetoothLeClass");
	    			return ;
	    		}
	    		
	    		mBLE = new BluetoothLeClass(mCtx);
	    		if(!mBLE.initialize()){
	    			Log.e("BluetoothLeClass", "BluetoothLeClass");
	    			return ;
	    		}
	    		
	    		mBluetoothAdapter.cancelDiscovery();
	    		

	    		
	    		mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
	            mBLE.setOnDataAvailableListener(mOnDataAvailable);
	            mBLE.setOnDisconnectListener(mOnServiceDisconnect);
	            mBLE.setOnConnectListener(mOnServiceConnect);
	            
	    	 // Every message posted through scanEnable, clearScan, addDevice or the callbacks is
	    	 // handled here in arrival order.
	    	 myHandle=new Handler() {
	    	      @Override
	    	      public void handleMessage(Message msg) {
	    	    	  messageProcess(msg);
	    	          super.handleMessage(msg);
	    	         }
	    	      };
	    		  
	    		  // Tick thread: once per second while scanning, each device with ticks left loses
	    		  // one, until the static isExit becomes true.
	    		  new Thread()
	    	  	{
	    	  		
	    	  		public void run()
	    	  		{
	    	  			isExit=false;
	    	  			while(!isExit)
	    	  			{
	    	  				try
	    	  			{
	    	  				Thread.sleep(1000);
	    	  			}
	    	  			catch (InterruptedException e1)
	    	  			{
	    	  				e1.printStackTrace();
	    	  			}
	    	  				try{
	    	  				 if(scanenable )
	    	  				 {	
	    	  					int x;
	    	  					BluetoothDeviceArray bda;
	    	  					for(x = 0;x < mLeDevices.size();x++)
	    	  					{
	    	  						bda = mLeDevices.get(x);
	    	  						 if(bda.activeTicks > 0)
	    	  						 {
	    	  							 bda.activeTicks--;
	    	  							 // With BLE_ACTIVES 9 this fires at 4 ticks, about five
	    	  							 // seconds after the last refresh, restarting the scan so
	    	  							 // the device can be seen again.
	    	  							 if(bda.activeTicks == (BLE_ACTIVES - 5))
	    	  							 {
	    	  								 myHandle.sendEmptyMessage(MSG_RESCAN);
	    	  							 }
	    	  							 
	    	  							 // At zero the client gets BLE_MSG_DEVICE_DELETE with the
	    	  							 // name bytes under BLE_NAME; the entry itself stays in
	    	  							 // mLeDevices.
	    	  							 if(bda.activeTicks == 0)
	    	  							 {							//delete 
	    	  								 
	    	  								 byte[] name;
	    	  								 Bundle b;
	    	  								int n_len = bda.device.getName().length();
	    	  							    name = new byte[n_len];
	    	  							    System.arraycopy(bda.device.getName().getBytes(),0,name,0,n_len);
	    	  								Message message = Message.obtain();
	    	  								b = new Bundle();
	    	  						    	b.putByteArray("BLE_NAME", name);
	    	  						    	message.setData(b);
	    	  						    	message.what = BLE_MSG_DEVICE_DELETE;
	    	  						    	mMsgHandler.sendMessage(message);
	    	  							 }
	    	  							 
	    	  							 
	    	  						 }
	    	  						
	    	  						
	    	  					}
	    	  					
	    	  				 }
	    	  				 }
	    	  				 catch(Exception e){}
	    	  				 
	    	  			
	    	  			}
	    	  		}

	    	  	}.start();

	    		  
	      }
	      
	      /**
	       * Runs on myHandle's thread, which is also where the ON_MSG_DISCOVER_SERVICE loop
	       * sleeps.
	       */
	      private void messageProcess(Message msg){
	    	byte[] msg_data;
	    	Bundle b = msg.getData();
	  		switch (msg.what) {
	      	  case MSG_SCAN_ENABLE:
	      		  	__scanEnable(true);
	      		  break;
	      	  // Only acts while scanning; the stop and start are queued in that order on
	      	  // scanExecutor.
	      	  case MSG_RESCAN:
	              
	        		  if(scanenable == false)
	        			  break;

	        		  __scanEnable(false);
	        		  __scanEnable(true);
	      		  break;
	      	  case MSG_SCAN_DISABLE:
	      		  	__scanEnable(false);
	      		  break;
	          // Refreshes the first entry whose name equals BLE_NAME back to BLE_ACTIVES ticks.
	          case MSG_SCAN_RESULT:
	      			if(b == null)
	      		  		break;
	      		
	      			msg_data = null;
	      		  	
	      			
	      			String bleName = b.getString("BLE_NAME");
	      			
	      			
	              if(bleName != null)
	              {
	                  for(int ii=0;ii<mLeDevices.size();ii++){
	                   if(mLeDevices.get(ii).device != null && mLeDevices.get(ii).device.getName().equals(bleName)){
	                    	// An entry whose ticks had already run out was reported deleted, so it
	                    	// is announced again as found before its ticks are reset.
	                    	if(mMsgHandler != null && mLeDevices.get(ii).activeTicks < 1)
	                    	{
	                    		int n_len = bleName.length();

                        	    msg_data = new byte[n_len];
                        	    System.arraycopy(bleName.getBytes(),0,msg_data,0,n_len);
	                    		Message message = Message.obtain();
	        					b = new Bundle();
      				    		b.putByteArray("BLE_NAME", msg_data);
      				    		message.setData(b);
      				    		message.what = BLE_MSG_FIND_DEVICE;
      				    		mMsgHandler.sendMessage(message);
	                    	}
	                    	mLeDevices.get(ii).activeTicks = BLE_ACTIVES;
	                           break;
	                   }
	                  }

	                 for(int ii=0;ii<mLeDevices.size();ii++){
                     if(mLeDevices.get(ii).device.getName().substring(0,16).equals(bleName.substring(0,16))){
                          
                           break;
                     }
                    }

	              }

	      		break;

	          case MSG_SCAN_RESULT_NEW:
	      		try
	      		{
	      			// arg1 is the index addDevice assigned; an out-of-range index is ignored.
	      			if(arrayListDevice.size() < 1 ||msg.arg1 >= arrayListDevice.size())
	      			{
	      				break;
	      			}

	      	        BluetoothDevice device;

	      	        device = arrayListDevice.get(msg.arg1);
	        		
	        			// Each new device starts with no write characteristic and a full
	        			// BLE_ACTIVES countdown.
	        			BluetoothDeviceArray bda = new BluetoothDeviceArray();
	        			bda.device = device;
	        			bda.characteristic = null;
	        			mLeDevices.add(bda);
	        			bda.activeTicks = BLE_ACTIVES;

	            		if(mMsgHandler != null)
	            		{
	            			byte[] name;
	            			int n_len = device.getName().length();
	    	  			    name = new byte[n_len];
	    	  			    // Copies as many bytes of the name's encoding as the name has
	    	  			    // characters.
	    	  			    System.arraycopy(device.getName().getBytes(),0,name,0,n_len);
	            			
	            			Message message = Message.obtain();
      						b = new Bundle();
				    		b.putByteArray("BLE_NAME", name);
				    		message.setData(b);
	            			message.what = BLE_MSG_FIND_DEVICE;
	            			mMsgHandler.sendMessage(message);
	            		}
	            	
	            }
	      		catch(Exception e)
	      		{
	      			
	      		}
	      		
	      		
	      		break;
	        		
	          case ON_MSG_DISCOVER_SERVICE:
	        	  
        		  	Log.e("TAG", "ON_MSG_DISCOVER_SERVICE ");
        		  	// Handles every queued GATT, pausing 200 ms before each one; with no client
        		  	// handler the queued entries are discarded instead.
        		  	while(arrayListGatt.size() > 0){
        		  		
        		  		try{
        		  			Thread.sleep(200);
        		  		}
        		  		catch(InterruptedException e)
        		  		{
        		  			e.printStackTrace();
        		  		}
        		  		
        		  		
						synchronized (this){
							if(mMsgHandler != null)
							{
								if(arrayListGatt.size() > 0){
					        		  displayGattServices(mBLE.getSupportedGattServices(),arrayListGatt.get(0));
					        		  arrayListGatt.remove(0);
								}
							}	
							else
							{
						    	arrayListGatt.remove(0);
							}
						}
        		  	}
	        	  // Sent once after the queue is empty, even when no matching service was found.
	        	  if(mMsgHandler != null)
	        	  {
	        		  mMsgHandler.sendEmptyMessage(BLE_MSG_FIND_SERVICE);
	        	  }
		            break;
		        case ON_MSG_DISCONNECT:
		        	Log.e("TAG", "ON_MSG_DISCONNECT ");
		            break;  
		            
		        // Forgets every seen and tracked device and queues a scan start; if scanning is
		        // already on, that start returns at once.
		        case ON_MSG_REMOVE: 
		        	try{
		        		arrayListGatt.clear();
		        	}
		        	catch(Exception e){}
		        	
		        	try{
		        		arrayListDevice.clear();
		        	}
		        	catch(Exception e){}
		        	
		        	try{
		        		mLeDevices.clear();
		        	}
		        	catch(Exception e){}
		        	
		        	scanEnable(true);
		              break;
		              
		        // Same clearing as ON_MSG_REMOVE but leaves the scan state as it is.
		        case BLE_MSG_CLEAR_SCAN: 
		        	try{
		        		arrayListGatt.clear();
		        	}
		        	catch(Exception e){}
		        	
		        	try{
		        		arrayListDevice.clear();
		        	}
		        	catch(Exception e){}
		        	
		        	try{
		        		mLeDevices.clear();
		        	}
		        	catch(Exception e){}
		        	
		        	
		            Log.e("ON_MSG_REMOVE", "ON_MSG_REMOVE");
		              break;    
		            
	      	  }
	    	  
	      }
	      
	      @Override
	      public void run() {
	    	  
	      }
	      private boolean process = false;
	      private boolean callback_run = false;
	      /**
	       * In services whose UUID starts with the first prefix, one characteristic prefix gets
	       * notifications and the other becomes the write target for this GATT's device.
	       */
	      private void displayGattServices(List<BluetoothGattService> gattServices,BluetoothGatt dev) {
		        for (BluetoothGattService gattService : gattServices) {
		        	String uuid1 = gattService.getUuid().toString();

		            Log.e(TAG," service :"+gattService.getUuid().toString());

		                                                    
		            if(uuid1.substring(0,8).equals("00006612"))
		            {		                                        
		            
		            	List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();		            	
		            	for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {		                    
		                    
		            		int prop = gattCharacteristic.getProperties();

		            		uuid1 = gattCharacteristic.getUuid().toString().substring(0,8);
		            		Log.e(TAG," Character :"+uuid1+"  property : "+ Integer.toHexString(prop));
		                    if(uuid1.equals("00009076"))
		                    {
		            			Log.e(TAG,"NOTIFY:" + uuid1 + " =="+(prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		                    	mBLE.setCharacteristicNotification(gattCharacteristic,true);
		                    
		                    }
		                    else if(uuid1.equals("00009075"))
		                    {
		                    	// The write target uses no-response writes and is stored on the
		                    	// matching mLeDevices entry, which sendData then uses.
		                    	Log.e(TAG,"WRITE_TYPE_NO_RESPONSE:"+uuid1 + " =="+(prop & BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));

		                    	gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		                    	setWritePoint(dev.getDevice(), gattCharacteristic,false);
		                    	

		                    	if(mMsgHandler != null)
			                    {
		                    		
			                    	// The client learns 50 ms later that writes are possible,
			                    	// provided it is still registered.
			                    	mMsgHandler.postDelayed(new Runnable() {
			                            public void run() {  				    
			                            	if(mMsgHandler != null)
			                            		mMsgHandler.sendEmptyMessage(BLE_MSG_FIND_CTRLPOINT);
			                            }
			                        }, 50);  
			                    }
		                    	
		                    	  
		                    }
		                    
		                    
		                    
		            	}
		                
		            
		            }
		        }

		    }
			
		      
		    /**
		     * Stop flag for the tick thread, shared by every instance because it is static.
		     */
		    public static boolean isExit;  
		      
		      /**
		       * Creates the instance on first call; later calls only replace mCtx and return the
		       * same instance, handlers and thread.
		       */
		      public static BLE getInstance(Context context){
		    	  synchronized(context){
		    		  if(singleton == null)
		    			  singleton = new BLE(context);
		    		  mCtx = context;
		    		  return singleton;
		    	  }
		      }

		      
		     
		      /**
		       * Clearing is queued behind earlier myHandle messages.
		       */
		      public void clearScan()
		      {
		    	  
		    	  
		    	  myHandle.sendEmptyMessage(BLE_MSG_CLEAR_SCAN);
		    	  

		      }
		      
		      /**
		       * Only posts a request; the adapter call happens later on scanExecutor.
		       */
		      public void scanEnable(boolean enable){
		    	  
		    	  if(enable)
		    		  myHandle.sendEmptyMessage(MSG_SCAN_ENABLE);
		    	  else	  
		    		  myHandle.sendEmptyMessage(MSG_SCAN_DISABLE);

		    	  
		      }
		      
		      /**
		       * Single thread, so scan starts and stops execute one at a time in submission order.
		       */
		      private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor();

		      /**
		       * The scan start or stop runs on one worker thread, in the order asked. scanenable makes
		       * a repeated start or stop return without calling the adapter.
		       */
		      private void __scanEnable(final boolean enable)
		      {	
		    	  scanExecutor.execute(new Runnable() {
			    		    public void run() {
		    		    	synchronized(this)
		    		    	{
		    		    		if(enable)
		        				{
		        					
		        					if(scanenable)
		        						return;
		        					
		        					mBluetoothAdapter.startLeScan(mLeScanCallback);
	    		                  	scanenable = true;
	    		                  	Log.e(TAG,"startLeScan>>>>");
		    		            }
		    		            else
		    		            {
		    		            	if(!scanenable)
		    		            		return;
									mBluetoothAdapter.stopLeScan(mLeScanCallback);
		    		            	scanenable = false;
		    		            	Log.e(TAG,"stopLeScan");
		    		            }
		    		    	}
			    		    }
		    		});

		    	  
		    	  
		      }

		      
			/**
			 * Returns false for a null name, for no match, or on an exception; otherwise it
			 * returns the connect request's result, not a finished connection.
			 */
			public boolean connect(String name) {

				// Any current connection is dropped before a new one is tried.
				disconnect();
				if(name == null)
				return false; 

			
				if(mLeDevices == null)
					return false;

				for(int i=0;i<mLeDevices.size();i++){
					Log.e("BLE",name + "=="+mLeDevices.get(i).device.getName());
					if(mLeDevices.get(i).device.getName() == null)
						continue;
				if(mLeDevices.get(i).device.getName().toString().equals(name)){
					boolean isConnect = false;
					try {
					// Recorded before connecting, so the discovery and disconnect callbacks and
					// sendData see the new target.
					connectBluetoothDevice = mLeDevices.get(i);
					isConnect = mBLE.connect(mLeDevices.get(i).device.getAddress().toString());
					Log.e(TAG,"connected:"+isConnect+" address:"+mLeDevices.get(i).device.getAddress().toString());
					return isConnect;
					}catch( Exception ex) {
					Log.e("BLE",name + "=="+ex.toString());
					return false;
					}


					}
				}

				return false;
			}

			/**
			 * Always returns true; the helper is told to disconnect only when a device is
			 * recorded.
			 */
			public boolean disconnect() {
				Log.e(TAG,"disconnect");
				if(connectBluetoothDevice != null){
					
				mBLE.disconnect();
				connectBluetoothDevice = null;
				}
				return true;
			}

			/**
			 * Returns the address of the first tracked device with exactly this name, or null.
			 */
			public String getAddress(String device_name) {
				if(device_name == null)
				return null;

					if(mLeDevices == null)
						return null;

					for(int i=0;i<mLeDevices.size();i++){
					if((mLeDevices.get(i).device.getName() != null) && (mLeDevices.get(i).device.getName().toString().equals(device_name)))
					return mLeDevices.get(i).device.getAddress().toString();
					}
					return null;
			}


			/**
			 * Blocks the caller for up to about a second while retrying, plus 40 ms after a
			 * successful write.
			 */
			public int sendData(byte[] data) {
				
				// returns -1 when there is no write characteristic or the write keeps failing or throws, otherwise 0
				int res = -1;
				try
				{
					
				resendCnt = 0;
				
				if(connectBluetoothDevice == null)
				{
					Log.e("TAG", "connectBluetoothDevice == null");
					return res;
				}
				
				if(connectBluetoothDevice.characteristic == null)
				{
					Log.e("TAG", "connectBluetoothDevice.characteristic == null");
					return res;
				}
				
				// The value is set once and reused by every retry.
				connectBluetoothDevice.characteristic.setValue(data);

				// Up to ten attempts with 100 ms after each failure; after the tenth failure (j =
				// 9) it returns -1.
				for(int j = 0;j< 10; j++){
					
					if (mBLE.writeCharacteristic(connectBluetoothDevice.characteristic))
					break;
					else {
				
					try {
					Thread.sleep(100);
					} catch (InterruptedException e) {
					e.printStackTrace();
					}
					
					if(j > 8)
					return res;
					}
				}
				

				// Ensures back-to-back sendData calls are spaced by at least 40 ms.
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				}
				catch(Exception e)
				{
					Log.e(TAG, e.toString());
					return res;
				}
				return 0;
			}
			
			/**
			 * May be called at any time; every later notice goes to the new handler, and null
			 * stops most of them.
			 */
			public void setHandler(Handler msgHandler)
			{
				mMsgHandler = msgHandler;
			}
			

			
			/**
			 * Stores the characteristic on the first entry with an equal device; if none matches
			 * nothing is stored and sendData keeps returning -1.
			 */
			public void setWritePoint(BluetoothDevice device, BluetoothGattCharacteristic characteristic,boolean notify) {
				for(int i=0;i<mLeDevices.size();i++){	
					if(mLeDevices.get(i).device.equals(device)){
					mLeDevices.get(i).characteristic = characteristic;
					break;
					}
				}
			}


			/**
			 * Each device is posted only once while it remains in arrayListDevice; its list index
			 * becomes msg.arg1.
			 */
			public void addDevice(BluetoothDevice device) {
				if(device.getName().toString() == null)
				return;
				if(!arrayListDevice.contains(device)) {
					arrayListDevice.add(device);
				Message msg = Message.obtain();
					msg.what = MSG_SCAN_RESULT_NEW;
					msg.arg1 = arrayListDevice.size()-1;
					myHandle.sendMessage(msg);
				}
			}

			/**
			 * Removes the first entry with this name from both lists, so a later advertisement
			 * adds it again as new.
			 */
			public void removeDevice(String name) {
				for(int i=0;i<mLeDevices.size();i++){
				if(mLeDevices.get(i).device.getName().equals(name)){
					if(arrayListDevice.size() > 0)
					if(arrayListDevice.contains(mLeDevices.get(i).device))
					arrayListDevice.remove(mLeDevices.get(i).device);
				mLeDevices.remove(i);
				return;
				}
				}
			}
			
}
