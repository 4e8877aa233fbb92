/*
 * Watches the default network on the main handler and runs the given callback whenever a network
 * becomes available, is lost or changes capabilities. It also reports whether the active network
 * is metered or not yet validated. close unregisters the callback at most once.
 */
package fr.dalroza.tv.ui.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

final class PlaybackNetwork {
    private final ConnectivityManager manager;
    private final ConnectivityManager.NetworkCallback callback;
    private boolean registered;

    PlaybackNetwork(Context context, Handler main, Runnable changed) {
        manager = context.getSystemService(ConnectivityManager.class);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { changed.run(); }
            @Override public void onLost(Network network) { changed.run(); }
            @Override public void onCapabilitiesChanged(Network network,
                                                        NetworkCapabilities capabilities) {
                changed.run();
            }
        };
        // If the service is missing or registration throws, registered stays false. offline then
        // always reports false, and close does nothing.
        if (manager != null) {
            try {
                manager.registerDefaultNetworkCallback(callback, main);
                registered = true;
            } catch (RuntimeException ignored) {}
        }
    }

    boolean metered() {
        return manager != null && manager.isActiveNetworkMetered();
    }

    boolean offline() {
        if (!registered || manager == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(
                manager.getActiveNetwork());
        // A network with no capabilities, such as when there is no active network, counts as
        // offline, and so does one not yet validated.
        return capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    void close() {
        if (registered) manager.unregisterNetworkCallback(callback);
        registered = false;
    }
}
