/*
 * Tests Bluetooth by scanning for nearby devices and passing once at least one is found.
 * onViewCreated turns the adapter on if needed, binds the list and takes a wake lock with the
 * screen-on flag, released in onDestroy. Each onResume before a pass registers a receiver for
 * found devices, starts discovery and a 25 s timer; the receiver keeps one entry per address. The
 * timer ticks each second, restarting discovery while nothing is found, enabling the pass as soon
 * as a device appears and showing the count once discovery ends; if time runs out with none, the
 * failure message replaces the list.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class BluetoothFragment extends Fragment{

	private final CommonHelperClass chc=new CommonHelperClass();
	/**
	 * Devices found so far, one per address, in the same order as detectedAdapter's entries.
	 */
	private ArrayList<BluetoothDevice> arrayListBluetoothDevices=null;
	private BluetoothAdapter bluetoothAdapter=null;
	/**
	 * True only while myReceiver is registered, so onPause unregisters it at most once.
	 */
	private Boolean mSearching=false;
	/**
	 * Set once a device is found; from then on onResume no longer restarts the scan.
	 */
	private Boolean mPass=false;
	private ArrayAdapter<String> detectedAdapter;
	private PowerManager.WakeLock wl;
	private PowerManager mpm;
	private static final int BTScanTick=1000;
	private static final int BTScanTimeout=25000;



	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {//inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_bluetooth, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//Setup new arraylist and an array adapter
		arrayListBluetoothDevices = new ArrayList<>();
		bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		Turnbton();
		ListView mlistView = (ListView) view.findViewById(R.id.lv_Detected);
		detectedAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice);
		mlistView.setAdapter(detectedAdapter);
		chc.UpdateTextView(view,R.id.tv_BT_functional, getString(R.string.tvs_btscanmessage),true);
		mpm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		engagewakelock();
	}

	@Override
	public void onResume() {
		if (!mPass) {
			startSearching();
			setmessage(false);
		}
		super.onResume();
		}

	@Override
	public void onPause() {

		// The receiver is unregistered only if startSearching registered it.
		if (myReceiver!=null&mSearching){getActivity().unregisterReceiver(myReceiver);
			mSearching=false;}

		MyCDT.cancel();

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wl!=null) {
			releasewakelock();
		}
	}


	//################################################### Bluetooth Checks  #########################################################

	private void Turnbton() {


		// enable() asks for Bluetooth without a user prompt; it may still be off when
		// startSearching runs.
		if (!bluetoothAdapter.isEnabled()) {
			//Try to silently turn on BT
			bluetoothAdapter.enable();
		}
	}

	//Bluetooth Scan functions

	private void startSearching() {

		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		getActivity().registerReceiver(myReceiver, intentFilter);
		mSearching = true;

		// Blocks the calling thread, the UI thread when reached from onResume, for 2000 ms if the
		// adapter is not yet on, then starts discovery regardless.
		if (!bluetoothAdapter.isEnabled()) {
			try {
				Thread.sleep(BTScanTick*2, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		bluetoothAdapter.startDiscovery();
		chc.testinprogress(getActivity());
		MyCDT.start();

	}

	final private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// if discover new device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The first device is added directly; later ones only if no stored device has the
				// same address, so a repeated broadcast for one address changes nothing.
				if (arrayListBluetoothDevices.size() < 1) {
					detectedAdapter.add((getString(R.string.tvs_btlistformat, device.getName(),device.getAddress())));
					arrayListBluetoothDevices.add(device);
					detectedAdapter.notifyDataSetChanged();
				} else {
					boolean flag = true;   // flag to indicate that particular device is already in the arraylist or not
					for (int i = 0; i < arrayListBluetoothDevices.size(); i++) {
						if (device.getAddress().equals(arrayListBluetoothDevices.get(i).getAddress())) {
							flag = false;
						}
					}
					if (flag) {
						detectedAdapter.add(getString(R.string.tvs_btlistformat,device.getName(),device.getAddress()));
						arrayListBluetoothDevices.add(device);
						detectedAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	final private CountDownTimer MyCDT = new CountDownTimer(BTScanTimeout, BTScanTick) {


		@Override
		public void onTick(long millisUntilFinished) {

			// Once a device exists the pass is granted on every tick, but the count is shown and
			// the timer stopped only after discovery finishes.
			if (arrayListBluetoothDevices.size() > 0) {
				chc.enableFragmentPassbutton(getActivity());
				mPass = true;
					if (!bluetoothAdapter.isDiscovering()) {
						chc.UpdateTextView(getView(),R.id.tv_BT_functional, getString(R.string.tvs_btscanmessagecomplete,arrayListBluetoothDevices.size()),true,getResources().getColor(R.color.LimeGreen));
					hideprogress();
					MyCDT.cancel();
					}
				}
			else {
				// With nothing found, discovery restarts whenever the last run has ended, so
				// scanning continues until the timeout.
				if (!bluetoothAdapter.isDiscovering() && arrayListBluetoothDevices.size()==0) {
					bluetoothAdapter.startDiscovery();
				}
				}}

		@Override
		public void onFinish() {
			// Only an empty list counts as failure; if devices exist but discovery was still
			// running, the timer ends here with the pass already granted.
			if (arrayListBluetoothDevices.size() ==0)
			{setmessage(true);}
			hideprogress();
			MyCDT.cancel();
			}
	};

	/**
	 * fail true hides the device list and progress and shows the failure texts; false shows both
	 * and the scanning message.
	 */
	private void setmessage(boolean fail){
		RelativeLayout mlist = (RelativeLayout) getActivity().findViewById(R.id.rl_btlist);
		if (fail){
			mlist.setVisibility(View.INVISIBLE);
			chc.UpdateTextView(getView(), R.id.tv_BTInstructions, getString(R.string.tvs_btfailmessage),true);
			chc.UpdateTextView(getView(), R.id.tv_BT_functional, getString(R.string.tvs_btscanmessagefail), true);}
		else{
			mlist.setVisibility(View.VISIBLE);
			chc.UpdateTextView(getView(), R.id.tv_BTInstructions, getString(R.string.tvs_btfailmessage),false);
			chc.UpdateTextView(getView(), R.id.tv_BT_functional, getString(R.string.tvs_btscanmessage), true);}
		RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.rl_BTprogress);
		if (fail){
			rl.setVisibility(View.INVISIBLE);}
		else{
			rl.setVisibility(View.VISIBLE);
		}}


	private void hideprogress(){
		RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.rl_BTprogress);
		rl.setVisibility(View.INVISIBLE);
	}

	private void releasewakelock(){
		wl.release();
		wl=null;
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void engagewakelock(){
		// Keeps the CPU and screen on for the whole life of the fragment; onDestroy releases it
		// only if wl is still set.
		wl = mpm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wl.acquire();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

}
