/*
 * Collects the device's connectivity as display strings: Wi-Fi state, SSID and signal, SIM state,
 * mobile network type and carrier, and whether NFC, Bluetooth and GPS are on. Refresh stores the
 * context and runs each check in a fixed order, after which callers read the public fields. Wi-Fi
 * and SIM are refreshed before the mobile network because its status reads WIFISSID and SIMSTATUS.
 * selectwifiicon separately turns a signal strength into a drawable. The static labels read
 * MyApp's context at class load, so the application must already exist.
 */
package com.garrobex.bbve;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Objects;
import java.util.Set;

class Networkinfo {

	public String BTSTATE, LOCATIONSERVICESSTATE, SIMSTATUS,
			NFCSTATE,NETWORKSTATUS,
			WIFISTATUS,WIFISSID = "",CARRIER;
	/**
	 * Signal strength from WifiInfo.getRssi; it stays 0 until a connected refresh and keeps its
	 * last value when Wi-Fi is not connected.
	 */
	public int WIFIRSSI;
	/**
	 * Shared between checks: it holds the Wi-Fi NetworkInfo during refreshwifi and the mobile one
	 * afterwards.
	 */
	private NetworkInfo mnetwork;
	private int BTBONDEDDEVICECOUNT = 0;
	public static final String SIM_STATUS_PRESENT = MyApp.getAppContext().getString(R.string.nis_SimPresent);
	private static final String SIM_STATUS_ABSENT = MyApp.getAppContext().getString(R.string.nis_no_sim);
	private static final String SIM_STATUS_UNKNOWN =  MyApp.getAppContext().getString(R.string.nis_Unknown);
	private ConnectivityManager mcm;
	private Context mcontext;

	/**
	 * Must run before the fields are read; until then every String field except WIFISSID is null.
	 */
	public void Refresh(Context context) {
		mcontext = context;
		RefreshNetworkStatus();
	}

	/**
	 * refreshnetworkinfo compares SIMSTATUS and reads WIFISSID, so refreshwifi and
	 * refreshSIMstatus must run before it.
	 */
	private void RefreshNetworkStatus() {
		mcm = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
		refreshwifi();
		refreshSIMstatus();
		refreshnetworkinfo();
		refreshnfcinfo();
		refreshbtinfo();
		refreshgpsinfo();
	}

	private void refreshwifi() {
		// If the system returns no Wi-Fi NetworkInfo, neither branch runs, and WIFISTATUS,
		// WIFISSID and WIFIRSSI keep their earlier values.
		mnetwork = mcm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mnetwork != null && mnetwork.isAvailable() && mnetwork.isConnectedOrConnecting()) {
			WIFISTATUS = mcontext.getString(R.string.tvs_connected);
			WifiManager wifiManager = (WifiManager) mcontext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			String tmpSSID;
			tmpSSID = info.getSSID();
			// Strip the surrounding quotes from the SSID; one that is not quoted stays as it is
			if (tmpSSID != null && tmpSSID.length() > 1 && tmpSSID.startsWith("\"") && tmpSSID.endsWith("\"")) {
				// The length check keeps a lone quote, one character long, from reaching
				// substring(1, 0); the SSID Home wrapped in quotes becomes Home.
				WIFISSID = tmpSSID.substring(1, tmpSSID.length() - 1);
			} else {
				WIFISSID = tmpSSID == null ? "" : tmpSSID;
			}
			WIFIRSSI = info.getRssi();
		} else if (mnetwork != null) {
			if (mnetwork.getState() == NetworkInfo.State.UNKNOWN) {
				// An unknown Wi-Fi state is reported as unavailable
				WIFISTATUS = mcontext.getString(R.string.tvs_unavailable);
			} else {
				WIFISTATUS = mcontext.getString(R.string.nis_off);
			}
			WIFISSID = "";
		}
	}
	/**
	 * Maps an RSSI in dBm to a Wi-Fi icon: 0 means no signal, above -55 is full, above -70 two
	 * bars, above -100 one bar, and anything lower none. For example, -62 gives two bars and -100
	 * gives none.
	 */
	public int selectwifiicon (int sigstrength) {
		int icon;
		if (sigstrength == 0) {
			icon = R.drawable.wifi_0bar;
		} else if (sigstrength > -55) {
			icon = R.drawable.wifi_full;
		} else if (sigstrength > -70) {
			icon = R.drawable.wifi_2bar;
		} else if (sigstrength > -100) {
			icon =R.drawable.wifi_1bar;
		} else {icon = R.drawable.wifi_0bar;
		}
		return icon;
	}
	private void refreshnetworkinfo () {
		mnetwork = mcm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Without a mobile NetworkInfo the subtype is 0, which matches no listed case and so gets
		// the unknown label.
		int networksubtype = mnetwork != null ? mnetwork.getSubtype() : 0;
		String networktype = getconnectiontype(networksubtype);
		// When connected, the status is the network type label and the carrier name is read;
		// otherwise the carrier is cleared.
		if (mnetwork != null && mnetwork.isConnected()) {
			NETWORKSTATUS = networktype;
			getCarrier();
		} else {
			CARRIER = "";
			// The checks run in priority order: connecting, airplane mode, available without a
			// present SIM, available while Wi-Fi has an SSID, available, then unavailable. An
			// unknown SIM state also takes the no-SIM branch, since only the present label passes
			// the comparison. Example: airplane mode off, a SIM present, Wi-Fi on a network and
			// the mobile network available but not connected gives the Wi-Fi-connected label.
			if (mnetwork != null && mnetwork.isConnectedOrConnecting()) {
				NETWORKSTATUS = mcontext.getString(R.string.nis_connecting);
			} else if (isAirplaneModeOn(mcontext)) {
				NETWORKSTATUS = mcontext.getString(R.string.nis_airplane);
			} else if (mnetwork != null && mnetwork.isAvailable() && !Objects.equals(SIMSTATUS, SIM_STATUS_PRESENT)) {
				NETWORKSTATUS = mcontext.getString(R.string.nis_avail_noSIM);
			} else if (mnetwork != null && mnetwork.isAvailable() && WIFISSID.length() > 0) {
				NETWORKSTATUS = mcontext.getString(R.string.nis_avail_wificonnected);
			} else if (mnetwork != null && mnetwork.isAvailable()) {
				NETWORKSTATUS = mcontext.getString(R.string.nis_avail_notconnected);
			} else {
				NETWORKSTATUS = mcontext.getString(R.string.tvs_unavailable);
			}
		}
	}
	private void  getCarrier() {
		TelephonyManager manager = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);
		CARRIER= manager.getNetworkOperatorName();
	}
	private static boolean isAirplaneModeOn(Context context) {
		// Reads the airplane-mode setting: a nonzero value means on, and a missing setting counts
		// as off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}
	private String getconnectiontype(int subtype) {
		String connectiontype;
		// Anything not listed, including NETWORK_TYPE_UNKNOWN, is reported as unknown.
		switch (subtype){
			case TelephonyManager.NETWORK_TYPE_GSM:
				connectiontype = mcontext.getString(R.string.nis_gsm);
				break;   // Retrieve GSM or newer networkdetails
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				connectiontype = mcontext.getString(R.string.nis_twog);
				break;   // Retrieve 2G networkdetails
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				connectiontype = mcontext.getString(R.string.nis_threeg);
				break;   // Retrieve 3G networkdetails
			case TelephonyManager.NETWORK_TYPE_NR:
				connectiontype = mcontext.getString(R.string.nis_fiveg);
				break;   // Retrieve 5G (NR) networkdetails
			case TelephonyManager.NETWORK_TYPE_LTE:
				connectiontype = mcontext.getString(R.string.nis_lte);
				break;  		// Retrieve LTE networkdetails
			default:
				connectiontype = mcontext.getString(R.string.nis_Unknown);
		}
		return(connectiontype);
	}

	private void refreshnfcinfo() {
		// A null NfcManager gives the same unavailable label as the catch below.
		NfcManager nfc = (NfcManager) mcontext.getSystemService(Context.NFC_SERVICE);
		if (nfc != null){
			try {
				if (nfc.getDefaultAdapter().isEnabled()) {
					// NFC is enabled
					NFCSTATE = mcontext.getString(R.string.nis_on);
				} else {
					NFCSTATE = mcontext.getString(R.string.nis_off);
				}
			} catch  (Exception e) {
				// Catches the exception when the device has no NFC capability
				NFCSTATE = mcontext.getString(R.string.tvs_unavailable);
			}
		} else {
			NFCSTATE = mcontext.getString(R.string.tvs_unavailable);
		}
	}
	private void refreshbtinfo() {
		BluetoothManager bt = (BluetoothManager) mcontext.getSystemService(Context.BLUETOOTH_SERVICE);
		// A device can have the Bluetooth service without an adapter.
		if (bt != null && bt.getAdapter() != null){
			if (bt.getAdapter().isEnabled()) {
				// Bluetooth is enabled
				BTSTATE = mcontext.getString(R.string.nis_on);
				// The bonded-device count is updated only while Bluetooth is on and keeps its
				// earlier value otherwise.
				Set<BluetoothDevice> devices = bt.getAdapter().getBondedDevices();
				BTBONDEDDEVICECOUNT = devices.size();
			} else {
				BTSTATE = mcontext.getString(R.string.nis_off);
			}
		} else {
			BTSTATE = mcontext.getString(R.string.tvs_unavailable);
		}
	}
	private void refreshgpsinfo() {
		LocationManager lm = (LocationManager) mcontext.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null){
			// Only the GPS provider is checked, so other location providers do not affect this
			// state.
			if (lm.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
				LOCATIONSERVICESSTATE = mcontext.getString(R.string.nis_on);
			} else {
				LOCATIONSERVICESSTATE = mcontext.getString(R.string.nis_off);
			}
		} else {
			LOCATIONSERVICESSTATE = mcontext.getString(R.string.tvs_unavailable);
		}
	}

	private void refreshSIMstatus() {
		TelephonyManager telMgr = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);
		int SimStatus = telMgr.getSimState();
		// A SIM that needs a PIN, a PUK or a network unlock still counts as present; states other
		// than these and absent, such as not ready, are reported as unknown.
		switch (SimStatus) {
			case TelephonyManager.SIM_STATE_READY:
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:         SIMSTATUS = SIM_STATUS_PRESENT;break;
			case TelephonyManager.SIM_STATE_ABSENT:                 SIMSTATUS = SIM_STATUS_ABSENT;break;
			default:                                                SIMSTATUS = SIM_STATUS_UNKNOWN;
		}
	}
}
