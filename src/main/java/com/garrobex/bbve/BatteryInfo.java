/*
 * Snapshot of battery state filled by Refresh: it reads the sticky ACTION_BATTERY_CHANGED intent
 * for status, health, plug type and level, and a file named by a string resource for current.
 * Results sit in public fields that callers read after each Refresh. The four plug labels are
 * static strings loaded from the application context on first use, and callers compare
 * ChargePlugstr against Disconnected.
 */
package com.garrobex.bbve;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.io.File;

class BatteryInfo {



	/**
	 * Loaded at class initialisation through MyApp's context, so that context must exist before
	 * BatteryInfo is first touched.
	 */
	public static final String USB_Power=MyApp.getAppContext().getString(R.string.bis_USB_Power);
	public static final String AC_Power=MyApp.getAppContext().getString(R.string.bis_AC_Power);
	public static final String Wireless_Source=MyApp.getAppContext().getString(R.string.bis_Wireless_Charge);
	public static final String Disconnected=MyApp.getAppContext().getString(R.string.bis_no_connection);
	/**
	 * Stays null, or keeps its last value, when the current file does not exist.
	 */
	public Long BatteryCurrent;
	public String BatteryHealth;
	public String ChargeState;
	public String BatteryPercentage;
	public int BatteryPercentageint;
	public String ChargePlugstr;


	public void Refresh(Context context){
		RefreshBatteryStatus(context);
	}


	private void RefreshBatteryStatus(Context context) {
		//Retrieve Battery Status. The Battery Charging Current is read from the sysfs
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the last sticky battery broadcast without
		// subscribing to updates.
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		assert batteryStatus != null;
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery also counts as charging.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;

		//Determine Battery Health
		int healthstatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH,-1);
		BatteryHealth = BatteryHealthstr(context,healthstatus);

		//Determine Actual Charge/Discharge Current
		File f=new File(context.getString(R.string.fns_currentnow));
		if (f.exists()){
			// The file's reading with its sign flipped.
			BatteryCurrent=0-OneLineReader.getValue(f,true);
		}

		// How are we charging?
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
		boolean wirelesscharge=chargePlug==BatteryManager.BATTERY_PLUGGED_WIRELESS;


		// Any other plug value, including the -1 default, maps to Disconnected.
		if (usbCharge){
			ChargePlugstr=USB_Power;}
		else if (acCharge){
			ChargePlugstr=AC_Power;
		}else if (wirelesscharge){
			ChargePlugstr=Wireless_Source;
		}else {ChargePlugstr=Disconnected;}


		//Retrieve Battery Status level and get Battery Charge into a %
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Example: level 87 over scale 100 gives 0.87, stored as "87%" and 87. If both extras are
		// missing, -1 over -1 gives 100.
		Float percentageval = (float)level / (float)scale;

		BatteryPercentage = String.valueOf(Math.round(percentageval*100)) + "%";
		BatteryPercentageint=  Math.round(percentageval*100);


		if (isCharging){
			ChargeState=context.getString(R.string.bis_charging);}
		else{ChargeState=context.getString(R.string.bis_not_charging);}

	}






	/**
	 * Maps a BatteryManager health code to a localized label; unlisted codes, including -1 when
	 * the extra is absent, map to the unknown label.
	 */
	private String BatteryHealthstr(Context context,int statusID){
		String healthstatus;
		switch (statusID) {
			case BatteryManager.BATTERY_HEALTH_COLD:
				healthstatus=context.getResources().getString(R.string.bis_health_cold);
				break;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				healthstatus=context.getResources().getString(R.string.bis_health_dead);
				break;
			case BatteryManager.BATTERY_HEALTH_GOOD:
				healthstatus=context.getResources().getString(R.string.bis_health_good);
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				healthstatus=context.getResources().getString(R.string.bis_health_Overheat);
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				healthstatus=context.getResources().getString(R.string.bis_health_Overvoltage);
				break;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				healthstatus=context.getResources().getString(R.string.bis_health_unspecified);
				break;
			default:
				healthstatus=context.getResources().getString(R.string.bis_health_unknown);
				break;

		}
		return healthstatus;
	}

}
