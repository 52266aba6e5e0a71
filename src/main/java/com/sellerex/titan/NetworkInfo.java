/*
 * Tracks which transport the device's default validated internet network uses, and offers static
 * helpers for the mobile data network type and the SIM country. One shared instance comes from the
 * nested holder. The startup initializer calls init on it, and init registers a network callback.
 * The callback keeps a map from validated internet networks to transport codes, plus the network
 * that holds the default route, and recomputes activeNetworkTransportType after each event. Other
 * code reads that field through getNetworkTransportType.
 */
package com.sellerex.titan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.startup.Initializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NetworkInfo {

    /**
     * Codes stored in activeNetworkTransportType. UNKNOWN stays until the first callback event
     * after init, and NONE means no known validated network holds the default route.
     */
    public static final int TRANSPORT_UNKNOWN = 0;
    public static final int TRANSPORT_NONE = 1;
    public static final int TRANSPORT_OTHER = 2;
    public static final int TRANSPORT_CELLULAR = 3;
    public static final int TRANSPORT_WIFI = 4;
    public static final int TRANSPORT_VPN = 5;

    /**
     * Written on the network callback thread and read from any thread through
     * getNetworkTransportType; volatile makes each write visible to later reads.
     */
    public volatile int activeNetworkTransportType = TRANSPORT_UNKNOWN;

    public ActiveNetworkListener listener;

    @NonNull
    public static NetworkInfo getInstance() {
        return Holder.INSTANCE;
    }

    public static int getNetworkTransportType() {
        return getInstance().activeNetworkTransportType;
    }

    /**
     * Returns a TelephonyManager NETWORK_TYPE_* code, not one of the TRANSPORT_* constants above.
     * From API 33 it asks TelephonyManager, but only on devices with the telephony data feature.
     * Older releases read the subtype of the active connection's legacy NetworkInfo. A missing
     * feature, service or network falls through to NETWORK_TYPE_UNKNOWN.
     */
    public static int getNetworkType(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_DATA)) {
                final TelephonyManager telephonyManager = getTelephonyManager(context);
                if (telephonyManager != null) {
                    return telephonyManager.getDataNetworkType();
                }
            }
        } else {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                final android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    return activeNetworkInfo.getSubtype();
                }
            }
        }
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    @NonNull
    public static String getSimCountryIso(@NonNull Context context) {
        final TelephonyManager manager = getTelephonyManager(context);
        if (manager != null) {
            final String countryIso = manager.getSimCountryIso();
            if (countryIso != null) {
                // Locale.ROOT keeps the upper-casing independent of the device language, so "us"
                // always becomes "US".
                return countryIso.toUpperCase(Locale.ROOT);
            }
        }
        // Empty string when there is no telephony service or no SIM country is reported.
        return "";
    }

    @Nullable
    public static TelephonyManager getTelephonyManager(@NonNull Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void init(@NonNull Context context) {
        // The listener is kept in a field so its state outlives this call; calling init again
        // replaces the field and registers another callback.
        listener = new ActiveNetworkListener(context);
        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // The request limits callbacks to networks that have internet access the system has
        // validated, the same pair that isInternetNetwork checks.
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .registerNetworkCallback(builder.build(), listener);
    }

    /**
     * JVM class initialization of this holder creates the instance once, on the first getInstance
     * call.
     */
    public abstract static class Holder {
        @NonNull
        public static final NetworkInfo INSTANCE = new NetworkInfo();
    }

    public class ActiveNetworkListener extends ConnectivityManager.NetworkCallback {
        public ConnectivityManager connectivityManager;

        public Network defaultNetwork;
        /**
         * Transport code for each network currently seen with validated internet; an entry is
         * removed when its network loses those capabilities or is lost.
         */
        public Map<Network, Integer> networkTypes = new HashMap<>();

        public ActiveNetworkListener(@NonNull Context context) {
            super();
            this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        /**
         * Checks cellular, then wifi, then VPN, so a network reporting several transports maps to
         * the first match; capabilities listing both TRANSPORT_WIFI and TRANSPORT_VPN give
         * TRANSPORT_WIFI.
         */
        public final int capabilitiesTransportType(@Nullable NetworkCapabilities capabilities) {
            if (capabilities == null) {
                return NetworkInfo.TRANSPORT_NONE;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return NetworkInfo.TRANSPORT_CELLULAR;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return NetworkInfo.TRANSPORT_WIFI;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return NetworkInfo.TRANSPORT_VPN;
            } else {
                return NetworkInfo.TRANSPORT_OTHER;
            }
        }

        public final boolean containsDefaultRoute(@NonNull LinkProperties linkProperties) {
            for (RouteInfo route : linkProperties.getRoutes()) {
                if (route.isDefaultRoute()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Rechecked on every capability change because a network may lose validation after it
         * first matched the request.
         */
        public final boolean isInternetNetwork(@NonNull NetworkCapabilities networkCapabilities) {
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            // Below Android 8.0 (Oreo), report the network's capabilities and link properties from here
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                // Nothing is forwarded if either lookup returns null, so the stored state is left
                // unchanged.
                if (capabilities != null && linkProperties != null) {
                    onCapabilitiesChanged(network, capabilities);
                    onLinkPropertiesChanged(network, linkProperties);
                }
            }
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            if (isInternetNetwork(networkCapabilities)) {
                int capabilities = capabilitiesTransportType(networkCapabilities);
                networkTypes.put(network, capabilities);
            } else {
                networkTypes.remove(network);
            }
            updateActiveNetwork();
        }

        @Override
        public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
            // A later network with a default route replaces the current one, and defaultNetwork is
            // cleared only when that same network reports link properties without one.
            if (containsDefaultRoute(linkProperties)) {
                defaultNetwork = network;
            } else if (network.equals(defaultNetwork)) {
                defaultNetwork = null;
            }
            updateActiveNetwork();
        }

        @Override
        public void onLost(@NonNull Network network) {
            // Only the map changes; defaultNetwork may still point at the lost network, which now
            // has no entry.
            networkTypes.remove(network);
            updateActiveNetwork();
        }

        public final void updateActiveNetwork() {
            // HashMap accepts a null key, so a null defaultNetwork just yields null here. Example:
            // map {wifi=4, cellular=3} with defaultNetwork wifi gives 4; after onLost(wifi) the
            // lookup of wifi gives null, so the type becomes TRANSPORT_NONE until another network
            // reports a default route.
            Integer networkType = networkTypes.get(defaultNetwork);

            // Set transport type to none if there is no network
            activeNetworkTransportType = (networkType == null) ? NetworkInfo.TRANSPORT_NONE : networkType;
        }
    }

    public static class NetworkInfoInitializer implements Initializer<NetworkInfo> {

        @NonNull
        @Override
        public NetworkInfo create(@NonNull Context context) {
            // Returns the same object as getInstance, already registered for callbacks.
            NetworkInfo instance = NetworkInfo.getInstance();
            instance.init(context);
            return instance;
        }

        @NonNull
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            // No other initializer has to run first.
            return Collections.emptyList();
        }
    }
}
