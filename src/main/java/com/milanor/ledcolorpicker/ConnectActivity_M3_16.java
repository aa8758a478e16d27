/*
 * Lists nearby Bluetooth LE devices whose advertised name contains "JT020", lets the user rename
 * them, and on a tap hands the chosen name and MAC to the shared mBtLeConn before opening the
 * music list or the color picker. Nicknames live in the default SharedPreferences, keyed by MAC.
 * When started with a scanned code, it queues requests on tcpTool and runs them in MyClientTask.
 * serverFeedback then routes each reply by the shared DataPool.STATE_CAMERA_FOR_QR value to
 * another screen. If Bluetooth is off, a dialog polls the state that mGattUpdateReceiver keeps and
 * restarts this activity once the adapter is on.
 */
package com.milanor.ledcolorpicker;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerex.MusicList;
import com.milanor.service.BlueToothLeConn;
import com.milanor.tc.ConcertInfo;
import com.milanor.tc.ConcertList;
import com.milanor.tc.LoginActivity;
import com.milanor.tc.LogoActivity;
import com.milanor.tc.UserGuideInfo;
import com.milanor.tc2.R;
import com.milanor.tcp.DataPool;
import com.milanor.tcp.tcpTool;
import com.tellelin.BluetoothHelper;
import com.tellelin.CynerexRes;
import com.tellelin.SharedBluetooth;

import java.util.ArrayList;

public class ConnectActivity_M3_16 extends Activity{
	
	public static String m3_MSG_6_NICKNAME="";			
	public static String m3_MSG_6_MAIL="";
	public static String m3_MSG_6_LOCATION="";
	public static int m3_MSG_6_SEX;
	public static int m3_MSG_6_AGE;

    private static final int SUB_DAS_VER = 0;	
	private static final int SUB_PONY_VER = 1;
	private static final int SUB_M3_VER = 2;

	public static final int LOGIN_TYPE_GUEST= 0;
	public static final int LOGIN_TYPE_FB = 1;

	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_FINE_LOCATION_PERMISSION = 102;

	/**
	 * Static and created only when null in onCreate, so later screens read the name and MAC that a
	 * row tap or a server reply stored through setMacData.
	 */
	public static BlueToothLeConn mBtLeConn;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	
	public final static int At_7610_sub=2;

	private Context context;
	private static final long SCAN_PERIOD = 10000;
	public static final int MyInteravl = 150;

	private Handler handler;
	private tcpTool tool;
	private SharedPreferences prefs;
	
	private TextView leState;
	private TextView RssiState;
	private ListView list;
	private Handler mHandler;
	private LinearLayout linear;
	private Runnable R_Delay;
	
	private Button btn_ok, btn_cancel;
	private String[] str_btn;
	private boolean state_ask_seat_is;// state of seat_is
	private Dialog dlg;
	private ImageView Xbtn, iv_shd;
	private TextView tv_title, tv_msg;
	
	/**
	 * Sets up views, tcpTool, the dialog and the Bluetooth state receiver, then handles an
	 * optional "Qrcode" extra; with no code, only the scan started in onResume runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_1_devicelist);

		context = this;
		nextActivity = getIntent().getStringExtra("nextActivity");

		str_btn = new String[] { getString(R.string.dlgtxt_ok), getString(R.string.dlgtxt_cancel), getString(R.string.dlgtxt_hint) };
		
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		linear = findViewById(R.id.linear_in_devicelist_sub);
		linear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("linear2","onClick");
			}
		});

		tool = new tcpTool(false ,this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		handler = new Handler();

		if (mBtLeConn == null)
			mBtLeConn = new BlueToothLeConn();
		
		leState = findViewById(R.id.device_list_state);

		mHandler = new Handler();

		InitDialog();

		// A scanned code: a ticket (state 3) asks for its seat; a stick's code, whose serial follows
		// the '?' of its URL, asks for its MAC, after the keyed-in seat's zone code (state 1).
		String qr = getIntent().getStringExtra("Qrcode");
		// Ticket path: the code is looked up in the concert's local resources, and a found seat
		// sets state_ask_seat_is so the dialog's OK button sends the seat request.
		if (qr != null && DataPool.STATE_CAMERA_FOR_QR == DataPool.STATE_QR_SEAT) {
			lres = new CynerexRes(this);
			// If lres.init fails or the code is unknown, lres_num9 stays null and the dialog shows
			// only OK, which leads back to ConcertInfo.
			lres_num9 = lres.init(ConcertList.concertid) ? lres.get001001001ByTicketQR(qr) : null;
			lres_num9_2_TW_CN = lres_num9 != null ? lres.getChuPiHauByNum9(lres_num9) : null;
			state_ask_seat_is = lres_num9_2_TW_CN != null;
			if (state_ask_seat_is)
				showDialog(str_btn, lres_num9_2_TW_CN + "\n" + getString(R.string.tc_stick_wait_for_camera), new boolean[] { true, false, false });
			else
				showDialog(str_btn, getString(R.string.tc_ticket_qrcode_not_found), new boolean[] { true, false, true });
		} else if (qr != null && DataPool.STATE_CAMERA_FOR_QR != DataPool.STATE_QR_STICK_MV) {
			// When the seat was keyed in rather than scanned, a zone-code request for that seat is
			// queued ahead of the stick check; both go out in the one task.
			if (DataPool.STATE_CAMERA_FOR_QR == DataPool.STATE_QR_STICK_ZC && !LoginActivity.IS_TICKET_NUM_FROM_QR) {
				tool.addMsgIdToList(DataPool.MSGID_SEAT_GET_ZC);
				tool.pool.MSG_B_CONCERT_ID = 1;
				tool.pool.MSG_B_SEAT = DataPool.STATE_ConnectActivity_M3_16_seatnumFromKeyin;
			}
			tool.addMsgIdToList(DataPool.MSGID_CHECK_STICK_ID);
			// If the code has no '?', indexOf gives -1 and the whole string is used; "x?AB12"
			// gives "AB12".
			tool.pool.MSG_0_SN = qr.substring(qr.indexOf('?') + 1);
			startNewSocket();
		}
	}

	/**
	 * Shows a wait dialog with every button hidden, then after 3000 ms opens the scanner and
	 * finishes this screen.
	 */
	private void jumpSCANstickQR() {
		showDialog(str_btn, getResources().getString(R.string.tc_stick_wait_for_camera), new boolean[] { true, true, true });
		LoginActivity.TEST_QR_TYPE = 1;
		ConcertInfo.IS_BARCODE = false;
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				dlg.dismiss();
				// Set before the scanner starts, so a code sent back to this activity takes the
				// stick branch of onCreate.
				DataPool.STATE_CAMERA_FOR_QR = DataPool.STATE_QR_STICK_ZC;
				startActivity(LoginActivity.intent_scan);
				finish();
			}
		}, 3000);

	}

	private void jumpToUserGuide() {
		Intent intent_userguide = new Intent(context, UserGuideInfo.class);
		startActivity(intent_userguide);
		finish();
	}

	private void jumpToConcertInfo() {
		Intent intent_concertinfo = new Intent(context, ConcertInfo.class);
		intent_concertinfo.putExtra("msg", getString(R.string.tc_concert_stick_qr_error));
		startActivity(intent_concertinfo);
		finish();
	}

	/**
	 * One scan hit: the name to display (nickname, shortened or advertised), the MAC, and the
	 * signal strength.
	 */
	private class cynerexDevice{
		String cynerexName;
		String cynerexMac;
		int rssi;
		String getName(){
			return cynerexName;
		}
		String getAddress(){
			return cynerexMac;
		}
	}
	
	/**
	 * Adds one clickable row per new device to the linear container; it runs on the UI thread,
	 * posted from the scan callback.
	 */
	private void setUItoScrollView(final cynerexDevice d) {
		// Row height is 19% of the screen width under integer division; a width of 1080 gives 205.
		int layoutHeight = LogoActivity.device_width * 190 / 1000;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LogoActivity.device_width, layoutHeight);
		LinearLayout layout = new LinearLayout(this);
		layoutParams.setMargins(0, 0, 0, 5);
		
		// The tag holds the display name, and the click handler uses it to find the device again.
		layout.setTag(d.cynerexName);
		linear.addView(layout, layoutParams);

		LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LogoActivity.device_width * 190 / 1000);
		View child = getLayoutInflater().inflate(R.layout.stick_info_ui, null);
		initFlate(child, d);
		layout.addView(child, childParams);

		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("onClick", "id1=" + v.getTag());
				cynerexDevice device = null;
				// Matches by name, ignoring case, and takes the first hit, so two devices with the
				// same display name both resolve to the earlier one; no match does nothing.
				int count = mLeDeviceListAdapter.getCount();
				for (int i = 0; i < count; i++) {
					if (mLeDeviceListAdapter.getDevice(i).getName().equalsIgnoreCase((String) v.getTag())) {
						device = mLeDeviceListAdapter.getDevice(i);
						break;
					}
				}
				if (device == null)
					return;
				
				// The "nextActivity" extra picks the target: a value ending in "MusicList" opens
				// MusicList, and anything else, null included, opens the color picker.
				if(nextActivity != null && nextActivity.endsWith("MusicList")) {
					Intent intent = new  Intent(context, MusicList.class);
					mBtLeConn.setMacData(device.getName(), device.getAddress());
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(context, ColorPickerActivity.class);
					mBtLeConn.setMacData(device.getName(), device.getAddress());
					startActivity(intent);
					finish();				
				}
			}
		});

	}

	/**
	 * Fills a row with the MAC and an editable name; the edit icon moves focus to the name, and
	 * focus changes switch between scanning and renaming.
	 */
	private void initFlate(final View child, final cynerexDevice d) {
		child.findViewById(R.id.device_info_bg).setVisibility(View.INVISIBLE);
		
		TextView d_mac = child.findViewById(R.id.device_info_mac);
		d_mac.setText(d.cynerexMac);
		
		final EditText d_name = child.findViewById(R.id.device_info_name);
		d_name.setText(d.cynerexName);
		// Gaining focus stops the scan while the user types; losing it restarts the scan and saves
		// the name.
		d_name.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					scanLeDevice(true); 
					leState.setText(R.string.conn_state_scan);
					child.findViewById(R.id.device_info_bg).setVisibility(View.INVISIBLE);
					// Opaque grey while idle; the colour in the focused branch has a zero alpha
					// byte, so it is fully transparent.
					child.setBackgroundColor(0xFF6C6464);
					ImageView modify = child.findViewById(R.id.device_info_icon);
					modify.setImageResource(R.drawable.device_info_edit_1);
					String nn_name = d_name.getText().toString();
					// An empty name is not stored, so the earlier nickname or the derived name
					// comes back on the next scan; commit writes synchronously.
					if(nn_name != null  &&  nn_name.length() > 0) {
						prefs.edit().putString(d.cynerexMac, nn_name).commit();
					}
				} else {
					scanLeDevice(false); 
					leState.setText(R.string.conn_state_rename);
					child.findViewById(R.id.device_info_bg).setVisibility(View.VISIBLE);
					child.setBackgroundColor(0x6C6464);
					ImageView modify = child.findViewById(R.id.device_info_icon);
					modify.setImageResource(R.drawable.device_info_edit_2);	
				}
			}
		});
		
		ImageView modify = child.findViewById(R.id.device_info_icon);
		modify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d_name.requestFocus();
			}
		});
		
	}
	
	/**
	 * Taken from the intent in onCreate and passed on when DelayDialog restarts this activity, so
	 * the chosen target survives the restart.
	 */
	private String nextActivity;
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // BleStateCheck also creates SharedBluetooth.helper when it is null, so it must run before
        // scanLeDevice uses it.
        if(!BleStateCheck()){
        	BT_State = BluetoothAdapter.STATE_OFF;
        	BT_State_Str = ".";
        	showDialog(str_btn, getString(R.string.state_bt_is_off), new boolean[] { true, true, true });
        	DelayDialog(); 
        }else{
        	if(!mScanning)scanLeDevice(true);
        }
        // A fresh adapter on each resume drops the devices seen before the pause, so every device
        // can get a row again.
        mLeDeviceListAdapter = new LeDeviceListAdapter();

		// In add mode the scan is started here even when the Bluetooth check above failed, as long
		// as no scan is running.
		if(DataPool.STATE_CAMERA_FOR_QR == DataPool.STATE_QR_ADD){
			if (!mScanning) scanLeDevice(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled enable-Bluetooth request closes this screen; other results go to the
		// default handling.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The rows go first: removing a name field that has focus restarts the scan, which is
		// then stopped here.
		mLeDeviceListAdapter.clear();
		linear.removeAllViews();
		if (mScanning)
			scanLeDevice(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the shade and dialog left from showDialog so they are not showing when the
		// activity comes back.
		iv_shd.setVisibility(View.INVISIBLE);
		dlg.dismiss();
		// Cancels the DelayDialog polling loop, which posts only on handler.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mGattUpdateReceiver);
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
	        new BluetoothAdapter.LeScanCallback() {

	    @Override
	    public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
	    	final cynerexDevice d = new cynerexDevice();
	    	d.cynerexName = device.getName();
	    	d.cynerexMac = device.getAddress();
	    	d.rssi = rssi;
	    	// Devices with no name or without the marker in their upper-cased name are ignored.
	    	if (d.cynerexName != null && d.cynerexName.toUpperCase().contains("JT020")){
	    		String nn_name = prefs.getString(d.cynerexMac, null);
	        	if(nn_name != null) {
	        		d.cynerexName = nn_name;
	        	} else {
	        		// Keeps the advertised name from index 15 on and prefixes it with "Lumi_"; a
	        		// name of 15 characters or fewer is shown as advertised. A nickname saved under
	        		// this MAC takes priority.
	        		d.cynerexName = device.getName().length() > 15 ? "Lumi_" + device.getName().substring(15) : device.getName();
	        	}
	        	
	            if (mLeDeviceListAdapter.addDevice(d)) { // only new MACs get a row
	            	runOnUiThread(new Runnable() {
	    	        	@Override
	    	        	public void run() {
		    	    		setUItoScrollView(d);
	    	        	}
	    	        });
	            }
	        }
	    }
	};
	
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			BluetoothDevice device = result.getDevice();
			final cynerexDevice d = new cynerexDevice();
	    	d.cynerexName = device.getName();
	    	d.cynerexMac = device.getAddress();
	    	d.rssi = result.getRssi();
	    	// Same filtering and deduplication as the legacy callback above; this is the callback
	    	// scanLeDevice hands to the shared helper.
	    	if (d.cynerexName != null && d.cynerexName.toUpperCase().contains("JT020")){
	    		String nn_name = prefs.getString(d.cynerexMac, null);
	        	if(nn_name != null) {
	        		d.cynerexName = nn_name;
	        	} else {
	        		// A name longer than 15 characters keeps its tail after "JT020", so a
	        		// 19-character name keeps its last 4 characters; shorter names are shown as
	        		// advertised.
	        		d.cynerexName = device.getName().length() > 15 ? "JT020" + device.getName().substring(15) : device.getName();
	        	}
	        	
		        if (mLeDeviceListAdapter.addDevice(d)) { // only new MACs get a row
			     	runOnUiThread(new Runnable() {
			         	@Override
			         	public void run() {
				     		setUItoScrollView(d);
			         	}
			        });
		        }
		    }
		}
		
		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}
	};

	@Override 
	public void onBackPressed() 
	{ 
		// Sets DEF_PAGE to 1 before returning to LoginActivity instead of only closing this
		// screen.
		LoginActivity.DEF_PAGE=1;
                
	    Intent i=new Intent(this, LoginActivity.class);
		startActivity(i);
		finish();

	}
	private boolean mScanning;

	/**
	 * mScanning mirrors whether the helper scan is running; SharedBluetooth.helper must already
	 * exist, as BleStateCheck creates it.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mScanning = true;
				Log.v("devscan","==================");
				SharedBluetooth.helper.startScan(mScanCallback);
		} else {
			mScanning = false;
			SharedBluetooth.helper.stopScan(mScanCallback);
		}
	}
	
	/**
	 * lres_num9 holds what get001001001ByTicketQR returned for a ticket code, later sent as
	 * MSG_B_SEAT; lres_num9_2_TW_CN is the text shown in the seat dialog.
	 */
	private CynerexRes lres;	
	private String lres_num9,lres_num9_2_TW_CN;	
	/**
	 * Runs MyClientTask after 200 ms; the message ids and pool fields must be set before this
	 * call. The Handler binds to the calling thread's Looper, so it must be called from such a
	 * thread, as onCreate and the OK button are.
	 */
	private void startNewSocket() {
		new Handler().postDelayed(
				new Runnable() {
					public void run() {
						MyClientTask myClientTask = new MyClientTask();
						myClientTask.execute();
					}
				}, 200);
	}
	protected IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		return intentFilter;
	}
	
	/**
	 * Keeps BT_State in step with the adapter so the DelayDialog loop can see Bluetooth come on.
	 */
	protected final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            	BT_State =BluetoothAdapter.getDefaultAdapter().getState();         
            }
        }
    };
    protected int BT_State =BluetoothAdapter.STATE_OFF;
    protected String BT_State_Str=".";
    /**
     * Returns whether Bluetooth is on through the shared helper, creating that helper first when
     * it is null.
     */
    private boolean BleStateCheck(){
    	if(SharedBluetooth.helper==null){
    		SharedBluetooth.helper = new BluetoothHelper(this);
    	}
    	return SharedBluetooth.helper.isOn(this);
    }
	
    /** Device information */
  
    private String getAndroidDeviceName() {
        // A model starting with the exact manufacturer string is returned alone; manufacturer
        // "samsung" with model "SM-G900" gives "Samsung SM-G900".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character; null or empty gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
 
    
    /**
     * Takes a reply's success flag and message id. A failure is acted on only for the stick check,
     * which leads to ConcertInfo with an error message; other failures are only logged.
     */
    public void serverFeedback(boolean ret_value,int reMsgID){
    	
      	if(ret_value==false){
    		
      	    Log.d("serverFeedback","return false, msgid = "+reMsgID);	
    		if(reMsgID==DataPool.MSGID_CHECK_STICK_ID_RE)
    		{
    			DataPool.GET_ZC_DATA=false;
    			jumpToConcertInfo();
    			    		
    		}
      	
    	}
    	else{

    		switch(reMsgID){
    		
    		case DataPool.MSGID_UPDATE_CONCERT_INFO_RE: // zone code reply
    		
    				String zccode="";
    				// Built only for the log; zone code bytes {3, 7} give "_3_7".
    				for(int i=0;i<tool.pool.MSG_5_ZCODE.length;i++){
    					zccode=zccode+"_"+(int)tool.pool.MSG_5_ZCODE[i];
    				}
    				Log.d("serverFeedback","zc= "+zccode);	
    			   
    				if(tool.pool.MSG_5_ZCODE.length>0){
    					DataPool.GET_ZC_DATA=true;
    					// Only a seat read from a ticket goes on to scanning the stick's code; a
    					// keyed-in seat only sets GET_ZC_DATA here.
    					if((DataPool.STATE_CAMERA_FOR_QR==DataPool.STATE_QR_SEAT) && LoginActivity.IS_TICKET_NUM_FROM_QR){
    						    						
    						runOnUiThread(new Runnable() {
    							@Override
    							public void run() {
    				    			jumpSCANstickQR();
    							}
    						});
    						
    					}
    				}else{
    					runOnUiThread(new Runnable() {
    						@Override
    						public void run() {
    							showDialog(str_btn, getResources().getString(R.string.tc_ticket_qrcode_not_found), new boolean[] { true, false, true });
    						}
    					});
    						
    				}
    				break;
    				
    		case DataPool.MSGID_UPDATE_USER_INFO_RE: // user info update reply
    				Log.d("MSGID_UPDATE_USER_INFO_RE","ok");	
    				prefs.edit().putString("fblogin", "success").commit();
    				DataPool.UNLOCK_CYNEREX = true;
					break;

    		case DataPool.MSGID_CHECK_STICK_ID_RE: // stick MAC reply
    				// Each byte becomes ":%02X", so {0x0A, 0xFF} gives ":0A:FF", and substring(1)
    				// below gives "0A:FF". The array needs at least one byte, because substring(1)
    				// on an empty string throws.
    				StringBuilder stickmac=new StringBuilder(tool.getDataPool().MSG_THIS_STICKMAC.length);
    				for(byte each:tool.getDataPool().MSG_THIS_STICKMAC){
    					stickmac.append(String.format(":%02X",each));
    				}
    				Log.d("serverFeedback","Mac= "+stickmac.toString());

    				StringBuilder stickmac2=new StringBuilder(tool.getDataPool().MSG_THIS_STICKMAC.length);
    				for(byte each:tool.getDataPool().MSG_THIS_STICKMAC){
    					// No separators here, e.g. {0x0A, 0xFF} gives "0AFF", used to build the
    					// "Cynerex_" name.
    					stickmac2.append(String.format("%02X",each));
    				}

    				// Add mode sets the verify fields and opens the color picker; zone-code mode
    				// stores the MAC for setting the zone code and opens the user guide; seat mode
    				// only logs.
    				switch(DataPool.STATE_CAMERA_FOR_QR){
    				case DataPool.STATE_QR_ADD:
    					DataPool.STATE_BLE_VERIFY = true;
    					DataPool.BLE_VERIFY_MAC = stickmac.toString().substring(1);
    					DataPool.BLE_VERIFY_NAME = "Cynerex_" + stickmac2.toString();
    					DataPool.STATE_PHANTOM_SET_ZC = true;
    					Intent intent = new Intent(context, ColorPickerActivity.class);
    					mBtLeConn.setMacData("VERIFY", stickmac.toString().substring(1));
    					startActivity(intent);
    					finish();
    					break;
    				case DataPool.STATE_QR_STICK_ZC:
    					DataPool.STATE_PHANTOM_SET_ZC = true;
						// With TEST_WITHOUT_CAMERA set, a fixed address literal is stored in place
						// of the replied MAC.
						if (LoginActivity.TEST_WITHOUT_CAMERA) {
							mBtLeConn.setMacData("set_zc", "88:4A:EA:35:FC:32");
						} else {
							mBtLeConn.setMacData("set_zc", stickmac.toString().substring(1));
						}
						jumpToUserGuide();
    					break;
    				case DataPool.STATE_QR_SEAT:
    					Log.d("serverFeedback","Mac= "+stickmac.toString());
    					break;
    				default:
    					break;
    				}
    				
					break;
    		}
    	}
    }
	
	
	/**
	 * Builds the one dialog reused by every showDialog call, plus a full-screen shade view laid
	 * over the content.
	 */
	private void InitDialog() {
		dlg = new Dialog(this, R.style.CynerexDialog); 
		dlg.setContentView(R.layout.dialog);

		Window dlgWindow = dlg.getWindow();
		
		WindowManager.LayoutParams lp = dlgWindow.getAttributes();
		// Dialog width is 60% of the screen width, cast to int; 1080 gives 648, and the height
		// keeps its layout value.
		dlgWindow.setLayout((int)(LogoActivity.device_width*0.6), lp.height);
		
		dlg.setCanceledOnTouchOutside(false);
		// Neither Back nor an outside tap closes it, so it goes away only through its buttons or
		// code.
		dlg.setCancelable(false);
		Xbtn = (ImageView) dlg.findViewById(R.id.dialog_title_image);
		btn_ok = (Button) dlg.findViewById(R.id.dialog_button_ok);
		btn_cancel = (Button) dlg.findViewById(R.id.dialog_button_cancel);
		tv_title = (TextView) dlg.findViewById(R.id.dialog_title_txt);
		tv_msg = (TextView) dlg.findViewById(R.id.dialog_txt);

		// Init Shadow of layout
		android.widget.LinearLayout.LayoutParams layoutParams2 = new android.widget.LinearLayout.LayoutParams(LogoActivity.device_width,
				LogoActivity.device_height);
		iv_shd = new ImageView(this);
		iv_shd.setBackgroundColor(0x77555555);
		addContentView(iv_shd, layoutParams2);
		iv_shd.setVisibility(View.INVISIBLE);
		// Returning true consumes every touch, so views under the shade get no taps while it is
		// visible.
		iv_shd.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * str_title holds the OK text, the Cancel text and the title, in that order; state_hide uses
	 * the same order for the X, OK and Cancel buttons, and true hides one. Every call replaces the
	 * earlier listeners.
	 */
	private void showDialog(String[] str_title, String str_msg, final boolean[] state_hide) {
		iv_shd.setVisibility(View.VISIBLE);
		dlg.show();
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		Xbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
			}
		});
		btn_ok.setText(str_title[0]);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_shd.setVisibility(View.INVISIBLE);
				dlg.dismiss();
				if (state_ask_seat_is) {
					// Cleared before acting, so later dialogs such as the not-found one send OK to
					// ConcertInfo instead of repeating the seat request.
					state_ask_seat_is = false;
					tool.addMsgIdToList(DataPool.MSGID_SEAT_GET_ZC);
					tool.pool.MSG_B_CONCERT_ID = 1;
					// The seat request sends concert id 1 with the seat value found from the
					// ticket code.
					tool.pool.MSG_B_SEAT = lres_num9;
					startNewSocket();
				} else {
					Intent intent_concert = new Intent(context, ConcertInfo.class);
					intent_concert.putExtra("concertid", ConcertList.concertid);
					startActivity(intent_concert);
					finish();
				}
			}
		});
		btn_cancel.setText(str_title[1]);
		// Cancel only navigates while the seat question is open; otherwise it just hides the
		// dialog.
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
				if (state_ask_seat_is) {
					state_ask_seat_is = false;
					Intent intent_concert = new Intent(context, ConcertInfo.class);
					intent_concert.putExtra("concertid", ConcertList.concertid);
					startActivity(intent_concert);
					finish();
				}
			}
		});
		tv_title.setText(str_title[2]);
		tv_msg.setText(str_msg);

		if (state_hide[0]) {
			Xbtn.setBackgroundResource(R.drawable.invisible);
			Xbtn.setVisibility(View.INVISIBLE);
		} else {
			Xbtn.setBackgroundResource(R.drawable.tc_dlg_item_0);
			Xbtn.setVisibility(View.VISIBLE);
		}

		if (state_hide[1]) {
			btn_ok.setVisibility(View.INVISIBLE);
		} else {
			btn_ok.setVisibility(View.VISIBLE);
		}

		if (state_hide[2]) {
			btn_cancel.setVisibility(View.INVISIBLE);
		} else {
			btn_cancel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Every 2000 ms, checks BT_State. Once it is on, it restarts this activity; until then it
	 * refreshes the wait dialog and schedules itself again.
	 */
	private void DelayDialog(){
		R_Delay = new Runnable() {
			public void run() {
				// BT_State holds BluetoothAdapter.getState() values; once it is STATE_ON
				// this activity restarts itself so scanning begins afresh.
				if(BT_State == BluetoothAdapter.STATE_ON) {
					dlg.dismiss();
					Intent intent = new Intent(context,ConnectActivity_M3_16.class);
					intent.putExtra("nextActivity", nextActivity);
					startActivity(intent);
					finish();
				} else {
					// Dots grow by two and wrap once past 10 characters, so the dialog shows 3, 5,
					// 7, 9, then 1 dot before the cycle repeats.
					BT_State_Str = BT_State_Str+"..";
					if(BT_State_Str.length()>10) {
						BT_State_Str = ".";
					}
					showDialog(str_btn, getString(R.string.state_wait_bt_on) + BT_State_Str, new boolean[] { true, true, true });
					DelayDialog();
				}
			}
		};
		handler.postDelayed(R_Delay, 2000);
	}

	/**
	 * Holds the scanned devices in arrival order, with a parallel list of MACs used only to reject
	 * repeats.
	 */
	private class LeDeviceListAdapter extends BaseAdapter {
		private ArrayList<cynerexDevice> mLeDevices;
		private ArrayList<String> mLeDevicesMac;
		private LayoutInflater mInflator;

		public LeDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<cynerexDevice>();
			mLeDevicesMac = new ArrayList<String>();
			mInflator = ConnectActivity_M3_16.this.getLayoutInflater();
		}
		
		public boolean addDevice(cynerexDevice device) {
			if(mLeDevicesMac.contains(device.cynerexMac)) return false;
			mLeDevicesMac.add(device.cynerexMac);
			mLeDevices.add(device);
			return true;
		}
		/**
		 * Out-of-range indexes at or past the size are ignored; the MAC stays in mLeDevicesMac, so
		 * that device is not added again.
		 */
		public void delDevice(int idx) {
			if(idx<mLeDevices.size()) {
				mLeDevices.remove(idx);
			}
		}

		public cynerexDevice getDevice(int position) {
			return mLeDevices.get(position);
		}

		/**
		 * Empties only the device list; the MAC list keeps its entries until onResume builds a new
		 * adapter.
		 */
		public void clear() {
			mLeDevices.clear();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses a recycled row through its ViewHolder and shows the unknown-device text when the
		 * name is null or empty.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) { 
			ViewHolder viewHolder;
			if (view == null) {
				view = mInflator.inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = view.findViewById(R.id.device_address); 
				viewHolder.deviceName = view.findViewById(R.id.device_name); 
				view.setTag(viewHolder); 
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			cynerexDevice device = mLeDevices.get(i);
			final String deviceName = device.getName();
			if (deviceName != null && deviceName.length() > 0) 
				viewHolder.deviceName.setText(deviceName);
			else
				viewHolder.deviceName.setText(R.string.unknown_device); 
				// Runs in both branches despite its indentation, so every row shows its address.
				viewHolder.deviceAddress.setText(device.getAddress()); 
			return view;
		}
	}

	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
	}
	
	/**
	 * Carries out the queued tcpTool work off the UI thread; the result only reaches this screen
	 * if tcpTool calls serverFeedback.
	 */
	public class MyClientTask extends AsyncTask<Void, Void, Void> {
		String response = "";

		// constructor
		public MyClientTask() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				if (tool.getTaskAndInit()) {
					Log.i("flush and read", "OK");

				} else {
					Log.i("flush and read", "data error!!");
				}

			} catch (Exception e) {
				// Any exception is logged and swallowed, so a failed exchange leaves this screen
				// as it was.
				Log.e("doInBackground", e.toString());

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

}
