/*
 * Shared application state for the app: fixed values for a scanner protocol over UDP and TCP,
 * runtime fields that activities read and write (paths, WiFi helpers, cloud clients, font and
 * activity ids), and small static helpers for sorting file lists and shortening strings. onCreate
 * runs init, which builds the input filters, WiFi service, date format, file list, remote info and
 * storage folders, then opens the preferences and loads the Dropbox key and secret from them. That
 * order matters because readPref reads settings, which stays null until initSharedPref has run.
 * The folder paths are set only while external storage is mounted, so every path-building helper
 * depends on checkDirectoryMounted having seen a mounted card.
 */
package com.jalledor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.jalledor.tools.MyFileInfo;
import com.jalledor.tools.MyInputFilter;
import com.jalledor.tools.RemoteInfo;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.evernote.client.android.EvernoteSession;
import com.google.api.services.drive.Drive;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/**
 * Being the Application subclass, one instance lives for the whole process, so any field here is
 * state that all activities share.
 */
public class MyData extends Application {
	/** PDF thumbnail file extension */
	public static final String PDF_THUMBNAIL_EXTENSION = ".jpg";
	/** image thumbnail file extension */
	public static final String IMG_THUMBNAIL_EXTENSION = ".jpg";

	/** Default scanner connected IP */
	public static final String DEFAULT_IP = System.getProperty("jalledor.scanner_ip", "10.10.1.1");
	/** full broadcast address(IP and netmask) */
	public static final String BROADCAST_IP = System.getProperty("jalledor.broadcast_ip", "255.255.255.255");
	/** packet content */
	public static final String PACKET_CONTENT = "SearchMagicSacn";
	/** scanner port */
	public static final int SCANNER_PORT = 2500;
	/** socket timeout */
	public static final int SOCKET_TIMEOUT = 5 * 1000;
	/** check port; if scanner connected the port will accept a message */
	public static final int CHECK_PORT = 3000;
	/** UDP server port */
	public static final int UDP_SERVER_PORT = 2501;
	/** TCP server port */
	public static final int TCP_SERVER_PORT = 2502;

	/** scanner state tag */
	public static final String STATE_TAG = "<STATE>";
	/** xml root element tag */
	public static final String XMLROOTTAG = "LIST";
	/** response tag name */
	public static final String XMLRESULTTAG = "RESULT";
	/** return info of error or exception */
	public static final String XMLRESULT_ERROR = "ERROR";
	/** return model name */
	public static final String XMLRESULT_MODEL = "Model";
	/**
	 * Expected result values of a scanner response, beside the ERROR and error values above.
	 */
	public static final String XMLRESULT_OK = "OK";
	public static final String XMLRESULT_NG = "NG";
	/** return info of other error or exception */
	public static final String XMLRESULT_ERROR2 = "error";
	/** the tag of the response */
	public static final String RESPONSE_END_TAG = "</RESPONSE>";
	/** set formats */
	public static final String SET_QUERY_FORMAT = "<QUERY>\n"
		+ "<SET>\n"
		+ "<Scanner>\n"
		+ "<Color>%d</Color>\n"
		+ "<Dpi>%d</Dpi>\n"
		+ "</Scanner>\n"
		+ "</SET>\n"
		+ "</QUERY>\n";

	/** Color graph 0-255 */
	public static final int GRAY = 0;
	/** Color graph 0-255 */
	public static final int COLOR = 1;
	/**
	 * Quality levels, ordered so that a larger number means higher quality.
	 */
	public static final int HIGH = 2;
	public static final int MIDDLE = 1;
	public static final int LOW = 0;

	/**
	 * Integer form of a check box state; getStateValue and getState convert between these and
	 * booleans.
	 */
	public static final int ENABLE = 1;
	public static final int DISABLE = 0;
	public static final String OK_STATE = "ok";

	/**
	 * These products evaluate to 5120, 7680, 6144 and 3072.
	 */
	public static final int MAX_WIDTH = 1024 * 5;
	public static final int HIGH_QUALITY = 768 * 10;
	public static final int MIDDLE_QUALITY = 768 * 8;
	public static final int LOW_QUALITY = 768 * 4;

	/**
	 * The leading dot in the prefix makes thumbnail files hidden in Unix-style listings, so they
	 * sit beside real files without showing up.
	 */
	public static final int THUMBNAIL_SIZE = 200;
	public static final String THUMBNAIL_PREFIX = ".icon_";
	
	/** total memory line of /proc/meminfo */
	public final static String MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB";
	/**
	 * In kB, the same unit that MEMTOTAL_PATTERN captures and getTotalRAM returns, so the two can
	 * be compared directly.
	 */
	public final static long MAX_TOTAL_MEMORY = 1048576; //1G, 1048576 KB

	public enum STEP{
		A1_SelectStorage,
		A1_Show_folder_and_file,
		A2_ListRecent,
	}

	/***********************************************************
	 * System Field
	 ***********************************************************/
	public boolean isMounted;
	/** manage the wifi services of the system */
	public WifiManager wifiManager;
	/** save the preference */
	public SharedPreferences settings;
	/** shared preference name */
	public static final String SETTINGS_NAME = "com_Jalledor";
	
	/** connect to network, not internet */
	public boolean connect_network;
	/**
	 * Created empty in init, so after onCreate it is never null unless it is reassigned.
	 */
	public ArrayList<MyFileInfo> remote_file_list;
	/** root directory of Jalledor */
	public String CAMERA_ROLL_PATH, IMAGE_PATH, TEST_PATH, DOWNLOAD_PATH, TEMP_PATH;
	/** root directory of thumbnail cache files */
	public String THUMBNAIL_PATH;
	/** the time format of every item in the scanner */
	public SimpleDateFormat simpleDateFormat;
	/** current G3 router info */
	public RemoteInfo remoteInfo;
	/** gateway of WiFi */
	public String gateway;
	/** real width and height */
	public int realWidth, realHeight, realWidth_v, realHeight_v;

	/***********************************************
	 * Constants for Layout and display
	 ***********************************************/
	public InputFilter[] validInputFilters;
	/** set button and the others btn text size */
	public static final int btnFontSize = 26;
	/** the height of EditText */
	public static final int editFontSize = 24;
	/** the height of TextView */
	public static final int fontSize = 24;
	/** the height of AlertDialog */
	public static final int dialogFontSize = 32;
	/** the text size of ProgressDialog */
	public int PROGRESS_DIALOG_MESSAGE_TEXTSIZE;
	
	/**
	 * Activity ids stored in now_act; getThumbnailPath switches on DOWNLOAD, SCAN and FOLDER to
	 * decide where thumbnails go.
	 */
	public static final int HOME = 0;
	public static final int FOLDER = 1;
	public static final int DOWNLOAD = 2;
	public static final int SETTING = 3;
	public static final int SCAN = 4;
	public static final int INFO = 5;
	public static final int EDIT_FILE = 6;
	public static final int OVERWRITE_FILE = 7;
	/**
	 * MAX_LENGTH is the limit passed to getValidString for SSIDs, so a name of 20 or more
	 * characters is shown as its first 16 plus "...".
	 */
	public static final int ICON_NUMBER = 5;	
	public static final int MAX_LENGTH = 20;
	
	private static final boolean isDebug = false;
	/** define the In invalid character which can be used in the JalleDor */
	public static final char[] InValidCharArray = new char[] { '&', '\'', '>', '<', '\"', '>', '=' };
	/** indicate the VelbetorUI which is used in the activity(third party UI) */
	private Velbetor_UI ui;
	/** set the now activity */
	public int now_act;
	/** set now image path */
	public String now_image_path;
	/** Dropbox KEY & SECRET */
	public String dropboxKey, dropboxSecret;

	/**
	 * All of these stay null until an activity creates them; MyBoxActivity creates
	 * mBoxAndroidClient after OAuth succeeds and reuses it while it is still authenticated.
	 */
	public LiveAuthClient mSkyDriveAuth;
	public LiveConnectClient mSkyDriveClient;
	public Drive mGoogleDrive;
	public EvernoteSession mEvernoteSession;
	public DropboxAPI<AndroidAuthSession> mDropboxAPI;
	public BoxAndroidClient mBoxAndroidClient;
	
	/** demo font setting */
	public int font_color;
	/**
	 * Set to 0 and Typeface.DEFAULT by init, with font_color white.
	 */
	public float font_scale;
	public Typeface font_face;
	
	/**
	 * Kinds accepted by setChangeEffects; any value other than the first four falls through to the
	 * fade pair.
	 */
	public static final int ACTIVITY_EFFECTS_BACK = 0;
	public static final int ACTIVITY_EFFECTS_NEXT = 1;
	public static final int ACTIVITY_EFFECTS_ROTATE = 2;
	public static final int ACTIVITY_EFFECTS_ZOOM = 3;
	public static final int ACTIVITY_EFFECTS_FADE = 4;
	
	
	@Override
    public void onCreate() 
    {
        super.onCreate();
    	
    	// init must run first because initSharedPref and readPref rely on nothing it builds, but
    	// the storage paths and wifiManager it sets are needed by almost every other method.
    	init();
		initSharedPref(super.getApplicationContext(), MODE_PRIVATE);
		// Fills dropboxKey and dropboxSecret, each "" when never saved.
		readPref();
     }
	
    /**
     * Each call replaces the stored UI, so getVelbetorUI returns the most recent one, or null
     * before any call.
     */
    public Velbetor_UI setVelbetorUI(Activity _main_act, Context _context) {
		// 960 and 600 are the width and height passed to Velbetor_UI.
		ui = new Velbetor_UI(_main_act, _context, 960, 600);
		return ui;
	}
	
	public Velbetor_UI getVelbetorUI() {
		return ui;
	}
	
	public void init() {
		
		font_scale=0;
		font_color=Color.WHITE;
		font_face=Typeface.DEFAULT;
		
		connect_network = true;

		settings = null;
		// Input is checked against the characters in InValidCharArray and capped at 63 characters.
		validInputFilters = new InputFilter[] { new MyInputFilter(InValidCharArray), new InputFilter.LengthFilter(63) };
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		/** initial the time format of every item in the scanner */
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		remote_file_list = new ArrayList<MyFileInfo>();
		remoteInfo = new RemoteInfo();

		// Must come after the fields above only for tidiness; it sets isMounted and the path
		// fields that thumbnails, downloads and the camera roll rely on.
		checkDirectoryMounted();
		
	}

	/**
	 * Reading or writing preferences before this runs meets a null settings field.
	 */
	private void initSharedPref(Context _context, int open_type) {
		settings = _context.getSharedPreferences(SETTINGS_NAME, open_type);
	}
	/**
	 * Writes the in-memory Dropbox key and secret back; commit writes synchronously, so the values
	 * are on disk when the method returns.
	 */
	public void restorePref(Context _context) {
		settings = _context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor pref_editor = settings.edit();
			
			pref_editor.putString("dropboxKey", dropboxKey);
			pref_editor.putString("dropboxSecret", dropboxSecret);
			pref_editor.commit();
		}
	}
	/**
	 * Clears the stored Dropbox credentials and sets isFirstClick, but the dropboxKey and
	 * dropboxSecret fields keep their old values until readPref runs again.
	 */
	public void resetPref(Context _context) {
		settings = _context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor pref_editor = settings.edit();
			
			pref_editor.putString("dropboxKey", "");
			pref_editor.putString("dropboxSecret", "");
			
			pref_editor.putBoolean("isFirstClick",true);
			pref_editor.commit();
		}
	}
	/**
	 * Needs settings to be set, since it dereferences it without a check.
	 */
	public void readPref(){
		dropboxKey= settings.getString("dropboxKey", "");
		dropboxSecret= settings.getString("dropboxSecret", "");
		
	}

	
	// 處理 Activity 切換時的動畫
	public void setChangeEffects(Activity currentActivity, int kind) {
		// overridePendingTransition only affects the transition started just before it, so call
		// this right after startActivity or finish.
		if (kind == ACTIVITY_EFFECTS_BACK) {
			currentActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		} else if (kind == ACTIVITY_EFFECTS_NEXT) {
			currentActivity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		} else if (kind == ACTIVITY_EFFECTS_ROTATE) {
			currentActivity.overridePendingTransition(R.anim.rotate_in, R.anim.rotate_out);
		} else if (kind == ACTIVITY_EFFECTS_ZOOM) {
			currentActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		} else {
			currentActivity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		}
	}

	/***********************************************
	 * Detect  Network
	 ***********************************************/
	// 檢查目前網路狀態
	public boolean checkNetwork(Context _context) {
		// Returns true only for a connected WiFi link, a connected non-roaming mobile link, or a
		// connected ethernet link on versions above FROYO; roaming mobile data counts as no
		// network.
		boolean have_network = false;

		ConnectivityManager mConnectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		// With background data turned off the result is false even if a link is up.
		if (info == null || !mConnectivity.getBackgroundDataSetting()) {
			// no network
		} else {
			int netType = info.getType();
			if (netType == ConnectivityManager.TYPE_WIFI) {
				// WIFI
				have_network = info.isConnected();
			} else if (netType == ConnectivityManager.TYPE_MOBILE && !info.isRoaming()) {
				// gprs
				have_network = info.isConnected();
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && netType == ConnectivityManager.TYPE_ETHERNET) {
				// ethernet
				have_network = info.isConnected();
			}
		}
		
		return have_network;
	}

	/***********************************************
	 * Directory
	 ***********************************************/
	private void checkDirectoryMounted() {
		// Creates Jalledor and its subfolders on external storage. mkdir makes one level only,
		// and a failure goes unnoticed.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// When storage is not mounted, none of the path fields below are set and they stay
			// null.
			isMounted = true;

			File file = new File(Environment.getExternalStorageDirectory(), "Jalledor");
			if (!file.exists()) {
				// mkdir creates one level only and its result is not checked, so a failure leaves
				// the path set to a folder that does not exist.
				file.mkdir();
			}
			
			DOWNLOAD_PATH = file.getAbsolutePath() + "/Downloads";
			File download_dir = new File(DOWNLOAD_PATH);
			if (!download_dir.exists()) {
				download_dir.mkdir();
			}
			
			IMAGE_PATH = file.getAbsolutePath() + "/Images";
			File image_dir = new File(IMAGE_PATH);
			if (!image_dir.exists()) {
				image_dir.mkdir();
			}

			THUMBNAIL_PATH = file.getAbsolutePath() + "/.Thumbnail";
			File thumb_dir = new File(THUMBNAIL_PATH);
			if (!thumb_dir.exists()) {
				thumb_dir.mkdir();
			}

			TEMP_PATH = file.getAbsolutePath() + "/.temp";
			File temp_dir = new File(TEMP_PATH);
			if (!temp_dir.exists()) {
				temp_dir.mkdir();
			}
			
			TEST_PATH = file.getAbsolutePath() + "/Test";
			File test_dir = new File(TEST_PATH);
			if (!test_dir.exists()) {
				test_dir.mkdir();
			}
			
			
			// The camera roll lives in the public DCIM folder, not under Jalledor, so it is
			// created there if missing.
			final String DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
			File dcim_dir = new File(DCIM_PATH);
			if (!dcim_dir.exists()) {
				dcim_dir.mkdir();
			}
			
			File camera_dir = new File(DCIM_PATH, "Camera");
			if (!camera_dir.exists()) {
				camera_dir.mkdir();
			}
			// Set from the path even when the folder could not be made.
			CAMERA_ROLL_PATH = camera_dir.getAbsolutePath();
		} else {
			isMounted = false;
		}
		
	}
	
	/***********************************************
	 * WiFi SSID and MAC address and Gateway IP
	 ***********************************************/
	public String getSSID() {
		// Prefers the SSID held in remoteInfo; otherwise reads the current WiFi connection, and
		// returns null when WiFi is off and remoteInfo has no SSID.
		String ret = null;
		if (remoteInfo != null && remoteInfo.getSSID() != null) {
			ret = getValidString(remoteInfo.getSSID(), MyData.MAX_LENGTH);
		} else if (wifiManager.isWifiEnabled()) {
			// getting WiFiInfo in the wifiManager
			final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ret = getValidString(wifiInfo.getSSID(), MyData.MAX_LENGTH);
		}

		return ret;
	}

	/**
	 * Unlike getSSID, never returns null when WiFi is off: it returns the localized text for not
	 * connected, which is why it needs a Context.
	 */
	public String getGatewaySSID(Context context) {
		String ret = null;
		if (wifiManager.isWifiEnabled()) {
			// getting WiFiInfo in the wifiManager
			final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ret = getValidString(wifiInfo.getSSID(), MyData.MAX_LENGTH);
		} else {
			ret = context.getString(R.string.NOT_CONNECT_TO_A_WIFI);
		}
		return ret;
	}
	
	/**
	 * Looks up the SSID whose BSSID equals mac_address in the latest scan results; mac_address
	 * must not be null because equals is called on it. Returns the first match, or null.
	 */
	public String getSSID(String mac_address) {

		if (wifiManager.isWifiEnabled()) {
			// check in the network list
			final List<ScanResult> scanResults = wifiManager.getScanResults();
			if (scanResults != null) {
				for (ScanResult result : scanResults) {
					if (mac_address.equals(result.BSSID)) {
						return getValidString(result.SSID, MyData.MAX_LENGTH);
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * A string whose length reaches len is cut to len - 4 characters plus "...": with len 20, a
	 * 25-character name becomes 16 characters plus "..." for 19 in all. A length equal to len is
	 * cut as well. len must be at least 4, or substring throws. Null input gives null.
	 */
	public static String getValidString(String str, int len) {
		String ret = null;
		if (str != null && str.length() >= len) {
			ret = str.substring(0, len - 4) + "...";
		} else if(str != null){
			ret = str;
		}
		return ret;
	}

	/**
	 * Scans the kernel ARP table, splitting each row on runs of spaces; column 0 is the IP and
	 * column 3 the hardware address. The header row is skipped because its column 3 is "type",
	 * which fails the colon pattern. Returns null when WiFi is off or no row matches.
	 */
	public String getMAC(String ip) {
		final String BLANK = " +";

		String mac_address = null;
		String line;
		BufferedReader reader = null;
		String[] splitted;
		int arrayLength = 4;
		if (wifiManager.isWifiEnabled()) {
			try {
				reader = new BufferedReader(new FileReader("/proc/net/arp"));
				while ((line = reader.readLine()) != null) {
					splitted = line.split(BLANK);
					if (splitted != null && splitted.length >= arrayLength) {
						// Set only from the row of ip, so when no row matches, null is returned.
						if (splitted[3].matches("..:..:..:..:..:..") && ip.equals(splitted[0])) {
							mac_address = splitted[3];
							break;
						}
					}
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return mac_address;
	}

	public String getMAC() {
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

	public String getGatewayIP() {
		final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		final int ip = dhcpInfo.gateway;
		return String.format("%d.%d.%d.%d", (ip & 0xFF), (ip >> 8 & 0xFF), (ip >> 16 & 0xFF), (ip >> 24 & 0xFF));
	}
	
	/**
	 * Uses the router address held in remoteInfo only when it reports a connection and has an IP;
	 * otherwise falls back to DEFAULT_IP.
	 */
	public String getServerIP() {
		String server_ip = null;
		if (remoteInfo != null && remoteInfo.isConnected() && remoteInfo.getIP() != null) {
			server_ip = remoteInfo.getIP();
		} else {
			server_ip = DEFAULT_IP;
		}
		return server_ip;
	}

	public InetAddress getBroadcastAddress() throws IOException {
		final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		final int BYTE_MASK = 0xFF;

		int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			// Low byte first again, so 0xFF010A0A yields quads 10, 10, 1, 255, which is the dotted
			// order.
			quads[k] = (byte) ((broadcast >> k * 8) & BYTE_MASK);
		}
		return InetAddress.getByAddress(quads);
	}

	/**
	 * Builds the address from a fixed literal plus CHECK_PORT, not from getServerIP or remoteInfo.
	 */
	public SocketAddress getSocketAddress() {
		final String ip_address = "192.168.0.105";
		return new InetSocketAddress(ip_address, CHECK_PORT);
	}

	/*******************************************************************************
	 * Methods for Check box
	 ******************************************************************************/
	public int getStateValue(boolean state) {
		int ret = DISABLE;
		if (state) {
			ret = ENABLE;
		}
		return ret;
	}

	/**
	 * Only ENABLE maps to true; any other number, not just DISABLE, gives false.
	 */
	public boolean getState(int stateValue) {
		boolean ret = false;
		if (stateValue == ENABLE) {
			ret = true;
		}
		return ret;
	}

	public static void setViewState(boolean state, View... views) {
		for (View view : views) {
			// GONE also removes the view from layout; every view passed in must be non-null.
			view.setVisibility((state) ? View.VISIBLE : View.GONE);
		}
	}

	/*********************************************************
	 * Methods for connection
	 *******************************************************/
	public boolean isConnected() {
		// Only tells whether WiFi is switched on, not whether it is joined to a network.
		return wifiManager.isWifiEnabled();
	}
	
	public boolean isDirectMode() {
		boolean state = false;
		if (wifiManager != null && wifiManager.isWifiEnabled() && remoteInfo != null && remoteInfo.isConnected()) {
			state = getGatewayIP().equals(MyData.DEFAULT_IP);
		}
		return state;
	}
	
	public int getWifiStateResId() {
		int icon_id = R.drawable.wifi_gray;
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			icon_id = R.drawable.wifi_green;
		}
		return icon_id;
	}
	
	/**************************************************************
	 * different methods for a simple menu
	 **************************************************************/
	// *********sort the file list by name, folders first********************//
	public static void sortFileList(ArrayList<MyFileInfo> filelist) {
		Collections.sort(filelist, new Comparator<MyFileInfo>() {
			@Override
			public int compare(MyFileInfo file1, MyFileInfo file2) {
				return file1.getName().compareTo(file2.getName());
			}
		});
		Collections.sort(filelist, new Comparator<MyFileInfo>() {
			@Override
			public int compare(MyFileInfo file1, MyFileInfo file2) {
				// Returns 0 when both items are folders or both are not, so such pairs keep their
				// order from the name sort.
				return ((file1.getFileType() == Unity.fileType.FOLDER) == (file2.getFileType() == Unity.fileType.FOLDER) ? 0 : (file1.getFileType() == Unity.fileType.FOLDER ? -1 : 1));
			}
		});
	}
	
	/** sort the list by last modified time */
	public static void sortListByModifiedTime(ArrayList<MyFileInfo> origList) {
		if (origList != null) {
			Collections.sort(origList, new Comparator<MyFileInfo>() {
				@Override
				public int compare(MyFileInfo file1, MyFileInfo file2) {
					// Newest first: a later modification time sorts before an earlier one.
					return (file1.getLastModifiedTime() == file2.getLastModifiedTime() ? 0 : (file1.getLastModifiedTime() < file2.getLastModifiedTime() ? 1 : -1));
				}
			});
		}
	}
	
	public static void sortFileListByPath(ArrayList<MyFileInfo> filelist) {
		Collections.sort(filelist, new Comparator<MyFileInfo>() {
			@Override
			public int compare(MyFileInfo file1, MyFileInfo file2) {
				// String.compareTo is case-sensitive, so upper-case paths sort before lower-case
				// ones.
				return file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
			}
		});
	}
	
	/**
	 * get the thumbnail path of the file, depending on the current activity
	 */
	public String getThumbnailPath(String file_path) {
		// create a file reference
		final File file = new File(file_path);
		String thumb_path = Unity.getFileName(file_path);
		if (Unity.getFileType(file_path) == Unity.fileType.PDF) {
			// Both thumbnail extensions are ".jpg", so PDFs and images get the same suffix.
			thumb_path += PDF_THUMBNAIL_EXTENSION;
		} else {
			thumb_path += IMG_THUMBNAIL_EXTENSION;
		}

		// DOWNLOAD and SCAN keep thumbnails in the shared cache folder; FOLDER and every other id
		// put them beside the file. With storage unmounted THUMBNAIL_PATH is null and the path
		// starts with "null/".
		switch (now_act) {
			case DOWNLOAD:
			case SCAN:
				// set the root directory of thumbnail
				thumb_path = THUMBNAIL_PATH + "/" + THUMBNAIL_PREFIX + thumb_path;
			break;
			case FOLDER:
				// thumbnail next to the file
				thumb_path = file.getParent() + "/" + THUMBNAIL_PREFIX + thumb_path;
			break;
			default:
				// thumbnail next to the file
				thumb_path = file.getParent() + "/" + THUMBNAIL_PREFIX + thumb_path;
			break;
		}
		return thumb_path;
	}
	
	/** 
	 * rotate a rect to fit dimension of orig one 
	 */
	public static Rect rotateRect(Rect origRect, float degrees) {
		// Rotates the rectangle about its center and takes the bounding box of the result, then
		// shifts that box so its top-left matches the original. Rect(0,0,100,50) at 90 degrees
		// maps to (25,-25,75,75); the offsets -25 and 25 move it to (0,0,50,100).
		RectF tempRectF = new RectF(origRect);
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees, (tempRectF.left + tempRectF.right) / 2, (tempRectF.top + tempRectF.bottom) / 2);
		matrix.mapRect(tempRectF);

		Rect tempRect = new Rect();
		tempRectF.round(tempRect);

		// avoid creeping
		int offsetX = origRect.left - tempRect.left;
		int offsetY = origRect.top - tempRect.top;
		tempRect.left += offsetX;
		tempRect.top += offsetY;
		tempRect.right += offsetX;
		tempRect.bottom += offsetY;

		return tempRect;
	}
	
	/**
	 * get the path of the image converted from the PDF file, in the temp directory
	 */
	public String getPdfImagePath(String pdf_path) {
		// Converted pages go to the temp folder, not beside the PDF, and share the ".jpg" suffix;
		// a null TEMP_PATH gives a path beginning "null/".
		String thumb_path = Unity.getFileName(pdf_path) + IMG_THUMBNAIL_EXTENSION;
		thumb_path = TEMP_PATH + "/" + thumb_path;
		return thumb_path;
	}

	/**
	 * returns a Long object with the total size, the method returns 0 if it fails to read the contents
	 * 
	 * @return
	 */
	public Long getTotalRAM() {

		// Reads only the first line of /proc/meminfo, so a value is found only when that line is
		// the MemTotal line. "MemTotal:  2048000 kB" yields 2048000, in kB, above
		// MAX_TOTAL_MEMORY. A read failure or no match yields 0.
		long total = 0;

		String load = null;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			load = reader.readLine();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (load == null) {
			return total;
		}

		Pattern p = Pattern.compile(MEMTOTAL_PATTERN);
		Matcher m = p.matcher(load);

		if (m.find()) {
			total = Long.parseLong(m.group(1));
		}

		return total;
	}
	/**
	 * getExternalCacheDir can return null when external storage is unavailable, in which case the
	 * result is "null/".
	 */
	public String getcachepath() {//cache
		  return getApplicationContext().getExternalCacheDir() + "/";
		}
}
