package com.garrobex.bbve;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for the device's GNSS engine behind the legacy GpsStatus API: at SDK 35
 * Robolectric's LocationManager shadow neither accepts GpsStatus listeners nor answers
 * getGpsStatus. This one keeps the listeners and answers from a simulated satellite list.
 */
@Implements(LocationManager.class)
public class ShadowGnssLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
    private GnssStatus satellites = new GnssStatus.Builder().build();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        return new ArrayList<>(gpsListeners);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
                ClassParameter.from(GnssStatus.class, satellites), ClassParameter.from(int.class, 0));
    }

    /** The engine reports the satellites in view, each as {constellation, svid, C/N0 in dB-Hz}. */
    void reportSatellites(float[]... inView) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (float[] s : inView) {
            status.addSatellite((int) s[0], (int) s[1], s[2], 45f, 90f, true, true, true, false, 0f, false, 0f);
        }
        satellites = status.build();
        for (GpsStatus.Listener listener : getGpsStatusListeners()) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
