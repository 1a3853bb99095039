/*
 * Checks the Wi-Fi screen (test 144, started with fine-location permission granted) and the
 * Bluetooth screen (test 145) by setting Robolectric shadow state and sending the broadcasts those
 * screens receive. scanResults loads a scan into the shadow WifiManager and fires
 * SCAN_RESULTS_AVAILABLE_ACTION. found fires ACTION_FOUND for one device, and wifiRows reads the
 * listed networks back out of the scroll view. Timed behaviour, such as the Wi-Fi radio restarts
 * and the 25 second Bluetooth limit, is reached by stepping TestHost.idle.
 */
package com.garrobex.bbve;

import static com.garrobex.bbve.TestHost.idle;
import static com.garrobex.bbve.TestHost.passEnabled;
import static com.garrobex.bbve.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /**
     * The application's WifiManager: its shadow supplies what the screen reads, and its enabled
     * state is what the assertions check.
     */
    private final WifiManager wifi = (WifiManager) TestHost.app().getSystemService(Context.WIFI_SERVICE);

    @Test
    public void wifiAlreadyConnectedPassesAtOnceListingTheCurrentNetwork() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setLinkSpeed(54);
        shadowOf(info).setRssi(-50);
        shadowOf(info).setFrequency(2412);
        shadowOf(wifi).setConnectionInfo(info);
        BaseTestActivity a = startWifi();
        // With a connection present, no scan runs: the status says so, the progress panel is
        // hidden, Pass is on at once, and the one connected network is listed with its frequency.
        assertEquals(a.getString(R.string.tvs_wifiscanunnecesary), text(a, R.id.tv_RF_functional));
        List<String> rows = wifiRows(a);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("HomeNet") && rows.get(0).contains("2412 MHz"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rl_progress).getVisibility());
        assertTrue(passEnabled(a));
    }

    @Test
    public void wifiNotConnectedListsTheScanResultsAndPassesWithTheRadioOn() {
        BaseTestActivity a = startWifi();
        // With no connection, the radio reads off right after start; it reads on again once
        // results arrive.
        assertFalse(wifi.isWifiEnabled());
        assertEquals(a.getString(R.string.tvs_wifiscaninprogress), text(a, R.id.tv_RF_functional));
        // The result with an empty SSID is left out, so three results give two rows, in scan
        // order.
        scanResults(scan("Cafe", 2437), scan("", 2412), scan("Office", 5180));
        List<String> rows = wifiRows(a);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).contains("Cafe") && rows.get(1).contains("Office") && rows.get(1).contains("5180 MHz"));
        assertEquals(a.getString(R.string.tvs_wifiscansuccess), text(a, R.id.tv_RF_functional));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(passEnabled(a));
        // After a successful scan, later broadcasts are ignored and the list keeps its two rows.
        scanResults(scan("Later", 2412));
        assertEquals(2, wifiRows(a).size());
    }

    @Test
    public void wifiIgnoresEmptyScansCyclesTheRadioUntilResultsComeAndSwitchesAnOffRadioOn() {
        BaseTestActivity a = startWifi();
        // An empty scan does not count as a result, so Pass stays off.
        scanResults();
        assertFalse(passEnabled(a));
        // Each 10 s step with no results flips the radio: on at 10 s, off at 20 s and on at 30 s.
        boolean[] radio = {true, false, true};
        for (boolean on : radio) {
            idle(10_000);
            assertEquals(on, wifi.isWifiEnabled());
        }
        scanResults(scan("Cafe", 2437));
        assertTrue(passEnabled(a));

        // Starting with the radio off shows the enable-Wi-Fi toast and switches the radio on.
        wifi.setWifiEnabled(false);
        BaseTestActivity off = startWifi();
        assertEquals(off.getString(R.string.toast_enablewifi), ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void bluetoothListsEachFoundDeviceOnceAndPasses() {
        BaseTestActivity a = TestHost.startTest(145).get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting the screen turns the adapter on and begins discovery.
        assertTrue(adapter.isEnabled() && adapter.isDiscovering());
        assertEquals(a.getString(R.string.tvs_btscanmessage), text(a, R.id.tv_BT_functional));
        // The same address reported twice gives one list entry, formatted with the name first and
        // then the address.
        found(a, "00:11:22:33:44:55", "Headphones");
        found(a, "00:11:22:33:44:55", "Headphones");
        ListAdapter list = ((ListView) a.findViewById(R.id.lv_Detected)).getAdapter();
        assertEquals(1, list.getCount());
        assertEquals(a.getString(R.string.tvs_btlistformat, "Headphones", "00:11:22:33:44:55"), list.getItem(0));
        // By 1000 ms after the device was found, Pass is on.
        idle(1000);
        assertTrue(passEnabled(a));
        // When discovery ends with one device found, the completion text shows the count 1 and the
        // progress panel is hidden.
        adapter.cancelDiscovery();
        idle(1000);
        assertEquals(a.getString(R.string.tvs_btscanmessagecomplete, 1), text(a, R.id.tv_BT_functional));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rl_BTprogress).getVisibility());

        // A device without a Bluetooth adapter answers the test as not supported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With no adapter support, the screen returns result code 66 at start, with no input.
        assertEquals(66, shadowOf(TestHost.startTest(145).get()).getResultCode());
    }

    @Test
    public void bluetoothKeepsDiscoveringThenShowsTheFailureWhenNothingIsFoundIn25Seconds() {
        BaseTestActivity a = TestHost.startTest(145).get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With nothing found, a cancelled discovery is started again within one second.
        adapter.cancelDiscovery();
        idle(1000);
        assertTrue(adapter.isDiscovering());
        // 1000 + 24000 = 25000 ms with no device: both failure texts show, the list is hidden and
        // Pass stays off.
        idle(24_000);
        assertEquals(a.getString(R.string.tvs_btscanmessagefail), text(a, R.id.tv_BT_functional));
        assertEquals(a.getString(R.string.tvs_btfailmessage), text(a, R.id.tv_BTInstructions));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_BTInstructions).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rl_btlist).getVisibility());
        assertFalse(passEnabled(a));
    }

    private static BaseTestActivity startWifi() {
        return TestHost.startTest(144, Manifest.permission.ACCESS_FINE_LOCATION).get();
    }

    /**
     * Replaces the shadow's scan list, broadcasts so the screen's receiver reads it, then idles
     * with no delay so the handling runs before the caller asserts.
     */
    private void scanResults(ScanResult... results) {
        shadowOf(wifi).setScanResults(List.of(results));
        TestHost.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(0);
    }

    /**
     * The level is fixed at -60; only the SSID and the frequency vary.
     */
    private static ScanResult scan(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = -60;
        result.frequency = frequency;
        return result;
    }

    /**
     * Each row is a ViewGroup whose second child holds the network text; a missing inner list
     * gives an empty result instead of an exception.
     */
    private static List<String> wifiRows(BaseTestActivity a) {
        List<String> rows = new ArrayList<>();
        ViewGroup scroll = a.findViewById(R.id.sv_wifiresults);
        ViewGroup list = (ViewGroup) scroll.getChildAt(0);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return rows;
    }

    /**
     * Wraps a shadow device with the given address and name in ACTION_FOUND, sent through the
     * activity.
     */
    private static void found(BaseTestActivity a, String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(0);
    }
}
