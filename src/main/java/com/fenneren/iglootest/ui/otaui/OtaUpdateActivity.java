/*
 * Runs an over-the-air firmware update of a Bluetooth LE device. The user picks a target through a
 * scan activity and a .xuv image through a file chooser, and startOta then connects through the
 * OtaUpdateManager singleton. The manager reports back through the IOtaMessageListener callbacks
 * below, and those callbacks drive the next step: the transfer control status starts the
 * bootloader reads, CS block data fills in the address, crystal trim and roots, and the
 * transfer-control state merges those keys into the image on a background task before the first
 * chunk is sent. The download needs a file path, a Bluetooth address and a crystal trim, all held
 * in fields that several callbacks share.
 */
package com.fenneren.iglootest.ui.otaui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.model.CsKeyXmlParser;
import com.fenneren.iglootest.ui.model.CskeyItem;
import com.fenneren.iglootest.ui.model.IOtaMessageListener;
import com.fenneren.iglootest.ui.model.OtaUpdateManager;
import com.fenneren.iglootest.ui.model.State;
import com.fenneren.iglootest.ui.model.UserKeyConfiguration;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as both the screen and the listener that OtaUpdateManager calls back. It is handed to the
 * manager in onCreate and again on every connect.
 */
public class OtaUpdateActivity extends Activity implements IOtaMessageListener {

	/**
	 * Request codes for startActivityForResult. onActivityResult tells the three returning
	 * activities apart by these values.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_SCAN_DEVICES =2;
	private static final int REQUEST_CHOOSE_IMAGE_FILE =3;

	/**
	 * mCSVersion is reset to this value on every connection-state change. While mCSVersion equals
	 * it, onCsBlockData skips its build-id comparison and accepts any build id.
	 */
	private static final int DEFAULT_CS_VERSION = 0;
	/**
	 * Sentinel in onOtaStateUpdate meaning no message resource was chosen for the state, so
	 * nothing is logged.
	 */
	private static final int MESSAGE_UNKNOWN = -1;
	/**
	 * Exclusive upper bound for the build id that LoadCskeysFromXmlFileTask accepts. Only ids from
	 * 1 to 99 lead to a parse.
	 */
	private static final int MAX_CS_KEY_NUMBER = 100;

	/**
	 * Lookup table indexed by a 4-bit value, 0 to 15, so each nibble maps to one uppercase hex
	 * digit.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Set only from a scan result. startOta does nothing while it is null.
	 */
	private BluetoothDevice mBleDevice = null;	
	/**
	 * Colon-separated address from onBtAddressUpdate or from the address CS block.
	 * startDownloading refuses to run while it is null.
	 */
	private String mBtAddress;
	private TextView mBtAddressTextView;

	private String mFilePath = null;	
		
	/**
	 * -1 means no trim has been read yet. startDownloading treats -1 as missing and stops.
	 */
	private int mCrystalTrim = -1;
	/**
	 * Lowercase hex strings from the root callbacks or CS blocks. They are passed unchanged to
	 * setImageData.
	 */
	private String mIdentityRoot;
	private String mEncryptionRoot;
	
	private TextView mDataField;
	private TextView mConnectionState;
	private ScrollView mScrollView;
	private TextView mCrystalTimTextValue;
	private TextView mChallengeResponse;
	private TextView mProgressingval;
	private TextView mSelecteBleDevice;
	private TextView mSelectmultiplelightstv;
	private TextView mFileName;
	private Button mDownloadBtn;
	private Button mCancelDownloadBtn;
	private ProgressBar mProgressBar;
	private TextView mAppVersion;
	
	private LinearLayout mBtloaderVersionLayout;
	
	/**
	 * Counts the lines appended to mDataField since the last clear. showMessageLog compares it
	 * with the view's maximum line count.
	 */
	private int mMessageLine = 0;
	
	private UserKeyConfiguration mUserConfig;

	/**
	 * Build id taken from the first CS block. It gates later build-id blocks in onCsBlockData.
	 */
	private int mCSVersion = DEFAULT_CS_VERSION;

	/**
	 * Returns a string containing a concatenation of the hex values of each byte in
	 * 'bytes'.  E.g. bytesToHex(new byte[] {0x7f, 0x01, 0xff, 0x00}) would give the
	 * string "7F01FF00"
	 */
	public static String bytesToHex(byte[] bytes) {
		// Each byte produces exactly two characters, so an empty array gives an empty string.
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// The mask stops sign extension: the byte 0xff would otherwise become -1 and give a
			// negative index, whereas v = 255 here indexes 'F' and 'F'.
			int v = bytes[j] & 0xFF;
			// The high nibble goes first. For 0x7f that is 7 then F, giving "7F".
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Closes the activity when the toolbar back icon is pressed.
	 */
	private  View.OnClickListener onLeftBackClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			OtaUpdateActivity.this.finish();
		}
	};

	/**
	 * Sets up the toolbar and finds the views, and asks the user to switch on Bluetooth. A refusal
	 * reaches onActivityResult and disables the download button. The manager is initialised with
	 * this activity last, before onResume first uses it through getInstance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ota_update_activity);
		Toolbar mToolbar=(Toolbar) findViewById(R.id.toolbar);
		mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_dark));

		mSelectmultiplelightstv=(TextView) mToolbar.findViewById(R.id.select_multiple_lights_tv);
		ImageView mIvCenter=(ImageView) mToolbar.findViewById(R.id.center_title_iv);
		TextView mTvCenter=(TextView) mToolbar.findViewById(R.id.center_title_tv);
		TextView mTvLeft=(TextView) mToolbar.findViewById(R.id.left_title_tv);
		TextView mTvRight=(TextView) mToolbar.findViewById(R.id.right_title_tv);

		mTvCenter.setVisibility(View.VISIBLE);
		mTvLeft.setVisibility(View.GONE);
		mTvRight.setVisibility(View.VISIBLE);
		mIvCenter.setVisibility(View.GONE);

		mToolbar.setNavigationIcon(R.drawable.left_back);
		mToolbar.setNavigationOnClickListener(onLeftBackClickListener);

		mTvCenter.setText(R.string.software_update);
		mTvCenter.setTextSize(20);

		mTvRight.setTextColor(Color.WHITE);
		mTvRight.setText(R.string.open);
		mTvRight.setTextColor(Color.WHITE);

		// Ask the user to enable Bluetooth if the adapter is missing or turned off.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// The null check comes first, so isEnabled is never called on a missing adapter; the ||
		// short-circuits.
		if ((bluetoothManager.getAdapter() == null) || (!bluetoothManager.getAdapter().isEnabled())) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		
		mProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		mProgressingval = (TextView)findViewById(R.id.progress_indicator);
		
		// Sets up UI references.
		mDataField = (TextView) findViewById(R.id.data_value);
		mConnectionState = (TextView) findViewById(R.id.connection_state);
		mChallengeResponse = (TextView)findViewById(R.id.challenge_response_value);
		mChallengeResponse.setText(R.string.null_value);
		mFileName = (TextView) findViewById(R.id.img_file_name);
		
		mCrystalTimTextValue = (TextView)findViewById(R.id.xlst_value);
		
		mScrollView = (ScrollView)findViewById(R.id.textview_scrollview);

		mDownloadBtn = (Button)findViewById(R.id.start_download);
		mCancelDownloadBtn = (Button)findViewById(R.id.cancel_download);

		mSelecteBleDevice = (TextView)findViewById(R.id.selected_ble_device);
		mAppVersion = (TextView)findViewById(R.id.app_version);
		
		mBtloaderVersionLayout = (LinearLayout)findViewById(R.id.bootload_version_layout);
		
		// The message counter starts at zero, matching the empty log view.
		OtaUpdateManager.initialize(this);
		mMessageLine = 0;
		
	}

	/**
	 * Reloads the user key configuration on every resume. A configuration file at the manager's
	 * path takes priority over the bundled userkey resource. loadUserKeyConfiguration then pushes
	 * the confirmation method into the manager.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mUserConfig = new UserKeyConfiguration();
		File file = new File(OtaUpdateManager.USER_KEYS_CONFIGURATION);
		if (file.exists()) {
			mUserConfig.load(OtaUpdateManager.USER_KEYS_CONFIGURATION);
		} else {
		    mUserConfig.load(getResources().openRawResource(R.raw.userkey));
		}

		loadUserKeyConfiguration();
	}


	/**
	 * Hands this activity to the manager's destroy before the framework teardown.
	 */
	@Override
	protected void onDestroy() {
		Log.i("OTAUpdateActivity", "onDestroy");
		OtaUpdateManager.getInstance().destroy(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * The info item adds AppInfoFragment only when no fragment with its tag exists, so repeated
	 * taps don't stack copies. The transaction goes on the back stack so Back removes it. Any
	 * other item falls through to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch(item.getItemId()) {
		case R.id.action_info:
			Fragment fragment = getFragmentManager().findFragmentByTag(AppInfoFragment.class.getName());
			if (fragment == null) {
				fragment = Fragment.instantiate(this, AppInfoFragment.class.getName());
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.add(android.R.id.content, fragment, AppInfoFragment.class.getName());
				ft.addToBackStack(null);
				ft.commit();
			}			
			break;
		
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * Request BLE scan devices.
	 */
	private void scanDevices(){
		// Drops any current link before scanning, so the chosen target starts from a fresh
		// connection.
		OtaUpdateManager.getInstance().disconnect();
		Intent serverIntent = new Intent(this, DeviceScanActivity.class);
		startActivityForResult(serverIntent, REQUEST_SCAN_DEVICES);
	}
	
	/**
	 * Appends "<time> message" on its own line, using the UK medium time format. Null input is
	 * ignored, and any exception is printed and swallowed. Worked example with a maximum of 5
	 * lines: calls 1 to 5 append and leave the counter at 5. Call 6 sees 5 >= 5, so it clears the
	 * view, resets the counter to 0, appends its line and skips the scroll.
	 */
	private void showMessageLog(String message){
		
		if(message != null){
			boolean needScroll = true;

			try {
				if (mMessageLine++ >= mDataField.getMaxLines()) {
					mDataField.setText("");
					mMessageLine = 0;
					needScroll = false;
				}

				DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.UK); // Set dateformat
				String date = df.format(new Date()); // Format date
				mDataField.append("<"+date+"> ");
				mDataField.append(message);
				mDataField.append("\n");
				// Scrolls to the newest line only when the view was not just cleared.
				if (needScroll == true) {
					mScrollView.fullScroll(View.FOCUS_DOWN);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Request choosing the image file.
	 * @param view	- current view
	 */
	public void chooseFile(View view){
		// Restricts the chooser to .xuv files, starting in the csr folder of external storage. The
		// chosen path returns as RETURN_PATH_RESULT.
		Intent chooseFileIntent = new Intent(view.getContext(), ChooseImageFileDialog.class);
		chooseFileIntent.putExtra("FILTERTYPE_FILTER",  ".xuv");
		String path = Environment.getExternalStorageDirectory().getPath()+"/csr/";
		chooseFileIntent.putExtra("CURRENT_PATH", path);
		startActivityForResult(chooseFileIntent, REQUEST_CHOOSE_IMAGE_FILE);
	}
	
	/**
	 * Start update firmware on the module.
	 * @param view	- current view
	 */
	public void startOta(View view){
		// Disabling the button blocks a second connect. It is enabled again when a scan returns
		// RESULT_OK or the encryption-root read state arrives.
		if(mBleDevice != null){
	        OtaUpdateManager.getInstance().connect(mBleDevice, this);
		    mDownloadBtn.setEnabled(false);
		}
	}

	/**
	 * Posts cancelDownload to the UI thread instead of calling it from the click directly.
	 */
	public void cancelOta (View view) {
		runOnUiThread(new Runnable() {
							  @Override
							  public void run() {
								  OtaUpdateManager.getInstance().cancelDownload();
							  }
		                  });
	}
	
	/**
	 * Upgrade behaviours 1 and 4 both select on-chip application 1. Any other value sends nothing
	 * to the manager.
	 */
	private void setApplicaitonId(){
		if(mUserConfig.getUpgradeBehaviour() == 1){
		    OtaUpdateManager.getInstance().setApplicationOnChip(1);
		}else if(mUserConfig.getUpgradeBehaviour() == 4){
			OtaUpdateManager.getInstance().setApplicationOnChip(1);
		}
	}

	/**
	 * Resets the bar to 0 with a maximum of 100, which is why onOtaProgressUpdate can pass its
	 * value straight in as a percentage.
	 */
	private void showOtaProgressbar(){
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressingval.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);
	}
	
	/**
	 * Hides the progress views and disables both buttons. The cancel button and bootloader row
	 * also disappear until onBootloaderVersionUpdate shows them again.
	 */
	private void hideOtaProgressbar(){
		mProgressBar.setVisibility(View.INVISIBLE);
		mProgressingval.setVisibility(View.INVISIBLE);	
		mDownloadBtn.setEnabled(false);
		mCancelDownloadBtn.setEnabled(false);
		mCancelDownloadBtn.setVisibility(View.GONE);
		mBtloaderVersionLayout.setVisibility(View.GONE);
	}

	public void setTarget(View v){
		scanDevices();
	}
	
	/**
	 * Handles three returns by request code. A file choice stores its path only on RESULT_OK. A
	 * scan result with data always records the device, its mesh flag and its address and name, but
	 * enables download only on RESULT_OK. A refused Bluetooth request disables download.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHOOSE_IMAGE_FILE) {
			if (resultCode == Activity.RESULT_OK){
				mFilePath = data.getStringExtra("RETURN_PATH_RESULT");
				mFileName.setText(mFilePath);
			}
		} else if (requestCode == REQUEST_SCAN_DEVICES) {
			if (data != null) {
				mBleDevice = (BluetoothDevice) data.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				boolean isMeshDevice = data.getExtras().getBoolean("MESH_DEVICE");
				// The mesh flag defaults to false when the extra is absent, following
				// Bundle.getBoolean.
				OtaUpdateManager.getInstance().setIsMeshDevice(isMeshDevice);

				// This view is looked up here, so the address callbacks that write to it rely on a
				// scan result having arrived first.
				mBtAddressTextView = (TextView) findViewById(R.id.device_address);
				mBtAddressTextView.setText(mBleDevice.getAddress());
				mSelecteBleDevice.setText(mBleDevice.getName());

				if (resultCode == Activity.RESULT_OK) {
					mDownloadBtn.setEnabled(true);
					mSelecteBleDevice.setText(mBleDevice.getName());
					mDataField.setText("");
				} else if (mBleDevice == null) {
					mSelecteBleDevice.setText("");
				}
			}
		}else if(requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK){
			mDownloadBtn.setEnabled(false);
		}
	}

	/**
	 * Called when the transfer-control state is reached. It needs a file, an address and a trim. A
	 * missing file is only logged, while a missing address or trim is also shown in the log view.
	 * The manager is cleared before merging begins.
	 */
	private void startDownloading() {
		if(mFilePath == null) {
			Log.e("OTAUpdateActivity", "mFilePath is null...");
		}else if(mBtAddress == null || mCrystalTrim == -1){
			Log.e("OTAUpdateActivity", "mBtAddress or mCrystalTrim is empty");
			showMessageLog(getResources().getString(R.string.null_btaddress_xlst));
		}else{
			Log.w("OTAUpdateActivity", "startDownloading");
			OtaUpdateManager.getInstance().clear();
			new MergeCsKeysToImage().execute(mFilePath);
		}
	}

	/**
	 * Reads the whole image file into a buffer sized by File.length and passes it to setImageData
	 * together with the address, trim and roots. Any open or read failure yields false.
	 * onPostExecute runs on the UI thread and then either starts the transfer or reports the merge
	 * failure.
	 */
	private  class MergeCsKeysToImage extends AsyncTask <String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... filePath) {
			boolean rtn = false;
			byte[] data = null;
			File imgFile = new  File(filePath[0]);

			int size = (int) imgFile.length();
			data = new byte[size];
			try {
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imgFile));
				buf.read(data, 0, data.length);
		        rtn = OtaUpdateManager.getInstance().setImageData(data, mBtAddress, mCrystalTrim, mIdentityRoot, mEncryptionRoot);
				buf.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				rtn = false;
			} catch (IOException e) {
				e.printStackTrace();
				rtn = false;
			}
			return rtn;
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			if(result){
			    OtaUpdateActivity.this.showOtaProgressbar();
			    // Only the first chunk is requested here, after the progress bar has been reset.
			    OtaUpdateManager.getInstance().sendNextImageChunk();
			}else{
			    hideOtaProgressbar();
			    showMessageLog(getResources().getString(R.string.merging_image_cs_key_exception));
			}
		}
	}
	
	/**
	 * Stores the address that startDownloading requires and reports the read as successful in the
	 * log.
	 */
	@Override
	public void onBtAddressUpdate(String addres) {
		mBtAddress = addres;
		mBtAddressTextView.setText(addres);
		showMessageLog(getResources().getString(R.string.ble_read_btaddress) + getResources().getString(R.string.ble_ota_success));
	}

	/**
	 * Stores the trim that startDownloading requires. The format "0x%02x" shows 5 as "0x05".
	 */
	@Override
	public void onCrystalTrimUpdate(int value) {
		mCrystalTrim = value;
		mCrystalTimTextValue.setText(String.format("0x%02x", value));
		showMessageLog(getResources().getString(R.string.ble_read_xlst) + getResources().getString(R.string.ble_ota_success));
	}
	
	@Override
	public void onIdentityRootUpdate(String value) {
		mIdentityRoot  = value;
		showMessageLog(getResources().getString(R.string.ble_identity_root_value) + value);
	}
	
	@Override
	public void onEncryptionRootUpdate(String value) {
		mEncryptionRoot = value;
		showMessageLog(getResources().getString(R.string.ble_encryption_root_value) + value);
	}

	/**
	 * The bootloader version arriving is what reveals and enables the cancel button and the
	 * version row.
	 */
	@Override
	public void onBootloaderVersionUpdate(String version) {
		mCancelDownloadBtn.setEnabled(true);
		mCancelDownloadBtn.setVisibility(View.VISIBLE);
		mBtloaderVersionLayout.setVisibility(View.VISIBLE);
		TextView btVersion = (TextView)findViewById(R.id.bootload_version);
		btVersion.setText(version);
	}
	
	/**
	 * Logs the version, then parses it as a decimal integer. Above 4, the CS-block read chain
	 * starts on the UI thread: "5" starts it and "4" does not. A non-numeric version is printed
	 * and no block read starts.
	 */
	@Override
	public void onCsrOtaVersionUpdate(String version) {
		showMessageLog(getResources().getString(R.string.ble_csr_ota_version_desc) + getResources().getString(R.string.ble_ota_success));
		try{
			int verion = Integer.parseInt(version);
			if(verion > 4){	
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OtaUpdateManager.getInstance().readNextCsBlock();
					}												
				});
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSoftwareVersionUpdate(String version) {
		showMessageLog(getResources().getString(R.string.btloader_software_version)+version);
	}
	
	@Override
	public void onApplicationVersionUpdate(String version) {
		mAppVersion.setText(version);
		showMessageLog(getResources().getString(R.string.ble_csr_ota_version_desc) + getResources().getString(R.string.ble_ota_success));
	}
	
	/**
	 * Maps the numeric ids the manager reports to message strings. Only the listed ids produce
	 * text; any other id logs nothing. Id 7 also hides the progress bar through runOnUiThread.
	 */
	@Override
	public void onOtaMessageUpdate(int errorMessageId) {
		String msg = null;
		switch(errorMessageId){
		case OtaUpdateManager.ERROR_READ_BT_ADDRESS:
			msg = getString(R.string.error_message_id_readcskey_btaddress);
			break;
		case OtaUpdateManager.ERROR_READ_XTAL_TRIM:
			msg = getString(R.string.error_message_id_readcskey_xlst);
			break;
		case OtaUpdateManager.ERROR_READ_IDENTITY_ROOT:
			msg = getString(R.string.error_message_id_readcskey_idroot);
			break;
		case OtaUpdateManager.ERROR_READ_ENCRYPTION_ROOT:
			msg = getString(R.string.error_message_id_readcskey_encroot);
			break;
		case OtaUpdateManager.ERROR_CHALLENGE_RESPONSE:
			msg = getString(R.string.error_message_id_challenge_response);
			break;
		case OtaUpdateManager.ERROR_ENABLE_OTA:
			msg = getString(R.string.error_message_id_enable_ota);
			break;
		case OtaUpdateManager.ERROR_WRITE_TO_TARGET:
			msg = getString(R.string.error_message_id_write_to_target);
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					hideOtaProgressbar();					
				}
			});
		    break;
		case OtaUpdateManager.ERROR_TRANSFER_CONTROL_NOTIFICATION:
			msg = getString(R.string.error_message_id_bl_transfercontrol_notification);
			break;
		case OtaUpdateManager.ERROR_NULL_SERVICE:
			msg = getString(R.string.error_message_id_null_service);
			break;
		case OtaUpdateManager.ERROR_SET_APPLICATION_ID:
			msg = getString(R.string.error_message_id_set_application_id);
			break;
	    default:
	    	break;
		}
		if(msg != null){
		    showMessageLog(msg);
		}
	}
	
	/**
	 * Only the three handled values change the screen, and each resets mCSVersion so the next
	 * build-id block is accepted without comparison. Other values are ignored.
	 */
	@Override
	public void onConnectionStateUpdate(int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			mConnectionState.setText(R.string.connected);
			showMessageLog(getResources().getString(R.string.gatt_connected_desc));
			mCSVersion = DEFAULT_CS_VERSION;
		} else if (newState == OtaUpdateManager.CONNECTION_LOST) {
			// For the value 3, the progress bar is hidden, which also disables both buttons,
			// before the disconnected label is shown.
			hideOtaProgressbar();
			mConnectionState.setText(R.string.disconnected);
			showMessageLog(getResources().getString(R.string.menu_disconnect));
			mCSVersion = DEFAULT_CS_VERSION;
		}else if(newState == OtaUpdateManager.NO_OTA_SERVICE){
			// The device does not support OTA
			mConnectionState.setText(R.string.disconnected);
			mDownloadBtn.setEnabled(false);
			mCancelDownloadBtn.setEnabled(false);
			mCancelDownloadBtn.setVisibility(View.GONE);
			mBtloaderVersionLayout.setVisibility(View.GONE);
			showMessageLog(getResources().getString(R.string.ble_not_support_ota_feature));
			mCSVersion = DEFAULT_CS_VERSION;
		}
	}
	
	/**
	 * Turns each OTA state into a log line, and some states also act. The encryption-root read
	 * enables the download button and logs two lines. The transfer-control state starts the
	 * download. Completion and abort hide the progress bar. States without a case log nothing.
	 */
	@Override
	public void onOtaStateUpdate(State.OtaState state) {
		int msgId = MESSAGE_UNKNOWN;	
		
		switch(state){
		case STATE_OTA_INIT_READ_BT_ADDRESS:
			msgId = R.string.ble_read_btaddress;
			break;
		case STATE_OTA_INIT_READ_XTAL_TRIM:
			msgId = R.string.ble_read_xlst;
			break;
		case STATE_OTA_SET_MODE:
			msgId = R.string.ble_boot_loader_mode;
			break;
		case STATE_OTA_INIT_READ_IDENTITY_ROOT:
			msgId = R.string.ble_read_identity_root;
			break;
		case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
			showMessageLog(getResources().getString(R.string.ble_read_encryption_root));
			mDownloadBtn.setEnabled(true);
			msgId = R.string.ota_started;
			break;
		case STATE_OTA_SET_CURRENT_APP:
			msgId = R.string.ble_set_onchip_application_desc;		
			break;
		case STATE_OTA_SET_TRANSFER_CTRL:
			showMessageLog(getResources().getString(R.string.ble_downloading_desc));
			// mBleDevice is non-null here because startOta connects only when a device is set.
			Log.d("OtaUpdateActivity", "Device state is:"+mBleDevice.getBondState()+". startDownloading...");
			startDownloading();
			break;
		case STATE_OTA_SET_TRANSFER_COMPLETE:
			hideOtaProgressbar();
			msgId = R.string.ble_download_complete_desc;
			break;
		case STATE_OTA_PAUSE_DATA_TRANSFER:
			msgId = R.string.ble_download_paused_desc;
			break;
		case STATE_OTA_ABORT_DATA_TRANSFER:
			hideOtaProgressbar();
			msgId = R.string.ble_download_cancelled_desc;
			Log.i("OTAUpdateActivity", "Remove bonding when aborting");
			break;
		case STATE_OTA_INIT_READ_CHALLENGE:
			msgId = R.string.ble_read_challenge_key;
			break;
		case STATE_OTA_WRITE_RESPONSE:
			msgId = R.string.ble_respond_challenge_key;
			break;
		case STATE_OTA_READ_CS_BLOCK:
			msgId = R.string.ble_read_cs_block;
			break;
		case  STATE_OTA_RECONNECT_GATT:
			msgId = R.string.reconnect_gatt;
			break;
		default:
			break;
		}

		if(msgId != MESSAGE_UNKNOWN){
		    showMessageLog(getResources().getString(msgId));
		}
		
	}
	
	/**
	 * cur is shown as the percentage, against the 0 to 100 range set by showOtaProgressbar.
	 */
	@Override
	public void onOtaProgressUpdate(int cur, int total, int sentChunks) {		
		mProgressBar.setProgress(cur);
		mProgressingval.setText(String.format("%d", cur)+"%");	//percentage
	}
	
	/**
	 * Maps 17, 16 and every other value to three different log messages.
	 */
	@Override
	public void onBondStateUpdate(int state) {
		if(state == 17){
			showMessageLog(getResources().getString(R.string.ble_bonded_state_desc));
		}else if(state == 16){
			showMessageLog(getResources().getString(R.string.ble_bonding_desc));
		}else{
			showMessageLog(getResources().getString(R.string.ble_nobond_desc));
		}
	}
	
	/**
	 * Status 0 or 1 continues the bootloader handshake only when the manager reports the
	 * bootloader software version as supported. Other statuses only log a message, with a generic
	 * one for unknown values.
	 */
	@Override
	public void onOtaTransferControlStatus(short status) {
			switch(status){
			case 0:
				Log.d("OTAUpdateActivity", "SET_TRANSFER_CONTROL_INIT");
				OtaUpdateManager otaManager = OtaUpdateManager.getInstance();
				if(otaManager.getBootloaderSoftwareVersionSupported()){
				    mChallengeResponse.setText(R.string.challenge_response_enabled);
					otaManager.readDataTransferCharacteristic();
				}
				break;
			case 1:
				Log.d("OTAUpdateActivity", "SET_TRANSFER_CONTROL_READY");
				otaManager = OtaUpdateManager.getInstance();
				if(otaManager.getBootloaderSoftwareVersionSupported()){
				    mChallengeResponse.setText(R.string.challenge_response_disabled);
						Log.d("OTAUpdateActivity", "registerBootloaderTransferControlNotifiocation");
						otaManager.registerBootloaderTransferControlNotifiocation();
						Log.d("OTAUpdateActivity", "readBootloadVersion");
						otaManager.readBootloadVersion();
						Log.d("OTAUpdateActivity", "readBootloaderSoftwareVersion");
						otaManager.readBootloaderSoftwareVersion();
						// When CS keys come from the bootloader, four key requests are issued in a
						// fixed order, each followed by a read of the data-transfer
						// characteristic.
						if(otaManager.getReadCskeyFromBootloader()) {
							Log.d("OTAUpdateActivity", "readCSKeysFromBootloaderService REQUEST_READ_CSKEYS_BT_FROM_BL");
							otaManager.readCSKeysFromBootloaderService(OtaUpdateManager.REQUEST_READ_CSKEYS_BT_FROM_BL, 1);
							otaManager.readDataTransferCharacteristic();
							Log.d("OTAUpdateActivity", "readCSKeysFromBootloaderService REQUEST_READ_CSKEYS_XLST_FROM_BL");
							otaManager.readCSKeysFromBootloaderService(OtaUpdateManager.REQUEST_READ_CSKEYS_XLST_FROM_BL, 2);
							otaManager.readDataTransferCharacteristic();
							Log.d("OTAUpdateActivity", "readCSKeysFromBootloaderService REQUEST_READ_CSKEYS_IDROOT_FROM_BL");
							otaManager.readCSKeysFromBootloaderService(OtaUpdateManager.REQUEST_READ_CSKEYS_IDROOT_FROM_BL, 17);
							otaManager.readDataTransferCharacteristic();
							Log.d("OTAUpdateActivity", "readCSKeysFromBootloaderService REQUEST_READ_CSKEYS_ENCROOT_FROM_BL");
							otaManager.readCSKeysFromBootloaderService(OtaUpdateManager.REQUEST_READ_CSKEYS_ENCROOT_FROM_BL, 18);
							otaManager.readDataTransferCharacteristic();
						}
					    // Sets the application id and marks transfer control in progress, through
					    // onOtauStartedRunnable.
					    onOtauStarted();
				}
				break;
			case 3:
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_paused));
				break;
			case 4:
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_completed));
				break;
			case 5:
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_failed));
				break;
			case 6:
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_aborted));
				break;
			case 15:
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_inprogress));
				break;
			default:
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_unknown));
				break;
			}
	}
	
	/**
	 * Handles one block in the CS-block read chain, then advances the read state and requests the
	 * next block. The build-id block instead hands over to LoadCskeysFromXmlFileTask, which
	 * advances the chain itself. Data shorter than 2 bytes is dropped because data[1] is read.
	 * When the chain is dropped or refused here, no further block is requested.
	 */
	@Override
	public void onCsBlockData(byte[] data) {	
		if(data == null || data.length == 0 || data.length == 1){
			Log.w("OtaUpdateActivity", "data ="+data);
			return;
		}
		
		State.ReadCsBlockState state = State.getReadCsBlockState();
		// A build id is refused when it exceeds a non-default stored version. With mCSVersion = 3,
		// the bytes {0x05, 0x00} give 5, and 3 < 5 returns without a further read.
		if((state == null) || ((state == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) &&
		        (mCSVersion < ((data[1]<<8|data[0]))) && (mCSVersion != DEFAULT_CS_VERSION))){
			Log.w("OtaUpdateActivity", "state = "+state+", mCSVersion = " + mCSVersion);
			return;
		}
		
		switch(state){
    	case READ_CS_BLOCK_BUILD_ID:
    		// Reads the id little-endian: {0x05, 0x00} becomes 5.
    		mCSVersion = (data[1]<<8|data[0]);
    		Log.d("OtaUpdateActivity", "READ_CS_BLOCK_BUILD_ID: data = "+ bytesToHex(data));
    		// The next block is requested once the key database has been loaded
    		new LoadCskeysFromXmlFileTask().execute(mCSVersion);
    		return;
    	case READ_CS_BLOCK_BT_ADDRESS:
    		String address = "";
        	// Bytes are read in reverse to print the address: {0x01, ..., 0x06} becomes
        	// "06:05:04:03:02:01:", and the trailing colon is cut on the next line.
        	for(int i=data.length-1; i>=0; i--){
        		address += String.format("%02X:", data[i]);
        	}
        	address = address.substring(0, address.length()-1);        	
        	mBtAddress = address;
        	mBtAddressTextView.setText(address);
    		Log.d("OtaUpdateActivity", "READ_CS_BLOCK_BT_ADDRESS: data = "+ bytesToHex(data));
    		setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), data);
    		break;
    	case READ_CS_BLOCK_XLST:
    		// The same little-endian rule as the build id: {0x20, 0x00} gives 32, shown as "0x20".
    		mCrystalTrim = (data[1]<<8|data[0]);
    		mCrystalTimTextValue.setText(String.format("0x%02x", mCrystalTrim));
    		Log.d("OtaUpdateActivity", "READ_CS_BLOCK_XLST: data = "+ bytesToHex(data));
    		setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), data);
    		break;
    	case READ_CS_BLOCK_IDENTITY_ROOT:
    		String idRoot = "";
    		// Lowercase hex pairs in byte order, unlike the uppercase output of bytesToHex.
    		for(byte bb:data){
    			idRoot += String.format("%02x", bb);
    		}
    		mIdentityRoot = idRoot;
    		Log.d("OtaUpdateActivity", "READ_CS_BLOCK_IDENTITY_ROOT: data = "+ bytesToHex(data));
    		setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), data);
    		break;
    	case READ_CS_BLOCK_ENCRYPTION_ROOT:
    		String encRoot = "";
    		for(byte bb:data){
    			encRoot += String.format("%02x", bb);
    		}
    		mEncryptionRoot = encRoot;
    		Log.d("OtaUpdateActivity", "READ_CS_BLOCK_ENCRYPTION_ROOT: data = "+ bytesToHex(data));
    		setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), data);
    		break;
    	default:
    		// An unknown state is logged, but the chain still advances below.
    		showMessageLog(getResources().getString(R.string.invalid_csblock_id));
    		break;
		}
		
		// Advancing the state must come before the read so the manager requests the following
		// block. Both run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OtaUpdateManager.getInstance().setNextReadCsBlockState();
				OtaUpdateManager.getInstance().readNextCsBlock();
			}
		});

	}



	/**
	 * Loads the CS key definitions for a build id. An external file at
	 * CsKeyXmlParser.CSKEY_XML_FILE is parsed for that id. Otherwise the bundled cskey_db resource
	 * is parsed with id 0. A non-empty result is stored in the manager and the read chain resumes.
	 * Any other outcome only logs a warning, so the chain stops.
	 */
	private class LoadCskeysFromXmlFileTask extends AsyncTask <Integer, Integer, Boolean> {
		private String mXmlFilepath;

		@Override
		protected Boolean doInBackground(Integer... buildId) {
			Boolean rlst = false;
			Log.w("OTAUpdateActivity", "Cskey build id is:"+buildId[0].intValue());
			if((buildId[0].intValue() > 0) && (buildId[0].intValue() < MAX_CS_KEY_NUMBER)){
				File cskeyXmlFile = new File(CsKeyXmlParser.CSKEY_XML_FILE);
				InputStream is = null;
				try {
					CsKeyXmlParser csKeysParser = new CsKeyXmlParser();
					// Starts as a resource label and is replaced by the real path only when the
					// external file is used. onPostExecute shows this value.
					mXmlFilepath = getResources().getString(R.string.default_cskey_db_xml);
					ArrayList<CskeyItem> cskeys;
					if(cskeyXmlFile.exists()){
					    is = new FileInputStream(cskeyXmlFile);
					    cskeys = (ArrayList<CskeyItem>) csKeysParser.parse(is, buildId[0].intValue());
						mXmlFilepath = cskeyXmlFile.getPath();
					}else{
					    is =  getResources().openRawResource(R.raw.cskey_db);
					    cskeys = (ArrayList<CskeyItem>) csKeysParser.parse(is, 0);
					}
					// Closes the stream on the success path. Each catch below closes it on
					// failure.
					is.close();
					is =  null;

					// A null or empty list leaves the result false, so onPostExecute does not
					// resume the chain.
					if(cskeys != null && cskeys.size() > 0){
						Log.w("OTAUpdateActivity", "LoadCskeysFromXmlFileTask setCskeyList");
					    OtaUpdateManager.getInstance().setCskeyList(cskeys);
					    rlst = true;
					}

				} catch (FileNotFoundException  e) {
					if(is != null){
						try {
						    is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
							return false;
						}
					}
					e.printStackTrace();
					return false;
				} catch (XmlPullParserException e) {
					if(is != null){
						try {
							is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					if(is != null){
						try {
						    is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					e.printStackTrace();
					return false;
				}
			}else{
				Log.e("OTAUpdateActivity", "Cskey build id is not right,"+buildId[0].intValue());
			}
			return rlst;
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			if(result){
				showMessageLog(getResources().getString(R.string.loading_cskey_db_xml)+":"+mXmlFilepath);
				OtaUpdateManager.getInstance().setNextReadCsBlockState();
				OtaUpdateManager.getInstance().readNextCsBlock();
			}else{
				Log.w("OtaUpdateActivity", getResources().getString(R.string.cskey_db_xml_io_error));
			}
		}
	}

	/**
	 * Confirmation methods 2 and 4 turn on host validation and show the challenge-response-enabled
	 * label. Any other method turns it off.
	 */
	private void loadUserKeyConfiguration(){
		
		if((mUserConfig.getConfirmationMethod() == 2) ||
				(mUserConfig.getConfirmationMethod() == 4)){
			mChallengeResponse.setText(R.string.challenge_response_enabled);
			OtaUpdateManager.getInstance().setHostValidation(true);
		}else{
			mChallengeResponse.setText(R.string.challenge_response_disabled);
			OtaUpdateManager.getInstance().setHostValidation(false);
		}
		
	}
	
	/**
	 * Switches the manager into OTA mode and logs that OTA has started.
	 */
	@Override
	public void onOtauEnabled(boolean success) {
		OtaUpdateManager.getInstance().enableOTAMode();
		showMessageLog(getResources().getString(R.string.ota_started));
	}

	
	/**
	 * setApplicaitonId runs before the transfer control is marked in progress, so the application
	 * choice is sent first.
	 */
	final Runnable onOtauStartedRunnable = new Runnable() {
		@Override
        public void run() {
			OtaUpdateActivity.this.setApplicaitonId();
		    OtaUpdateManager.getInstance().setTransferControlInProgress();
		}
	};
	
	/**
	 * Called at the end of transfer-control status 1. Posting to the UI thread serialises it with
	 * the other UI-thread manager calls.
	 */
	@Override
	public void onOtauStarted() {
		runOnUiThread(onOtauStartedRunnable);
	}

	/**
	 * Finds the first key definition whose id matches and builds a new item with the same name,
	 * id, offset and length. It copies the block bytes into that item's value and adds it to the
	 * manager's merged list. Without a list, nothing happens. Any exception, for example from the
	 * copy, is logged and the item is not added.
	 */
	private void setMergedCskeyValue(int cskeyId, byte[] data){
		ArrayList<CskeyItem> cskeys = OtaUpdateManager.getInstance().getCskeyList();
		if(cskeys != null){
			try {
                 for (CskeyItem entry : cskeys) {
                     if (entry.id == cskeyId) {
                         CskeyItem cskeyItem = new CskeyItem(entry.name, entry.id, entry.offset, entry.length);
						 System.arraycopy(data, 0, cskeyItem.value, 0, data.length);
                         Log.d("OtaUpdateActivity", "setMergedCskeyValue: name = " + entry.name + ", value = " + bytesToHex(cskeyItem.value));
                         OtaUpdateManager.getInstance().addMergedCskeyItem(cskeyItem);
                         break;
                     }
                 }
             } catch (Exception e) {
                 Log.w("OtaUpdateActivity", "Reading CS Block throw exception!");
         }
        }
    }

	/**
	 * Reads the whole stream into a byte array.
	 */
	private byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		while ((ch = is.read()) != -1) {
			bytestream.write(ch);
		}
		byte[] imgdata = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}
}
