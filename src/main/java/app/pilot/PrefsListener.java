/*
 * Stops the sensor service's monitoring whenever any shared preference changes while consent is
 * not granted. The changed key is ignored, and a service whose store is still null is left
 * running.
 */
package app.pilot;

import android.content.SharedPreferences;

import ua.callatix.sensor.pilot.SensorService;

public final class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SensorService service;

    public PrefsListener(SensorService sensorService) {
        this.service = sensorService;
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        SensorService sensorService = this.service;
        OutboxDatabase appComponents = sensorService.store;
        if (appComponents == null || appComponents.consent.isGranted()) {
            return;
        }
        sensorService.stopMonitoring();
    }
}
