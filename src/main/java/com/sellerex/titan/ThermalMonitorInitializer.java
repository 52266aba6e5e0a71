package com.sellerex.titan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import java.util.Collections;
import java.util.List;

/**
 * Android Jetpack Startup Initializer to initialize the thermal monitor during app launch.
 */
public class ThermalMonitorInitializer implements Initializer<ThermalMonitor> {
    @NonNull
    @Override
    public ThermalMonitor create(@NonNull Context context) {
        // Uses the shared instance, so later getInstance callers get the monitor initialized here.
        ThermalMonitor monitor = ThermalMonitor.getInstance();
        monitor.init(context);
        return monitor;
    }

    /**
     * An empty list lets Startup run this initializer without waiting on any other.
     */
    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // No dependencies on other libraries.
        return Collections.emptyList();
    }
}
