/*
 * Counts the activities that are started but not yet stopped, turns that count into a presence
 * state of "open", "background" or "away", and posts the state with the session's presence token.
 * The lifecycle callbacks run on the main thread. They run a 30-second heartbeat while anything is
 * visible and, 1.2 s after the last activity stops, record whether the task may count as
 * backgrounded. Every report runs on one worker thread, which derives the state through state(),
 * sends away for a replaced token, and starts or cancels PresenceJob. The background flag and the
 * user's permission live in shared preferences.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import fr.dalroza.tv.data.local.SessionManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Reports whether this installation is open, in the background or away for
 * the signed-in session. The user can turn background reporting off.
 */
public final class DevicePresence implements Application.ActivityLifecycleCallbacks {

    /**
     * Key for the flag that enterBackground writes when the last activity has left. Any activity
     * start removes it.
     */
    private static final String IN_BACKGROUND = "taskInBackground";
    /**
     * Key for the user's choice. A missing value means allowed, because backgroundAllowed reads it
     * with a default of true.
     */
    private static final String PERMITTED = "allowBackground";

    private final Application app;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final String kind;

    /**
     * Written only by the lifecycle callbacks on the main thread and read by the worker, hence
     * volatile.
     */
    private volatile int visible;
    /**
     * Set once a default-network callback is registered, so later returns to the foreground do not
     * register another.
     */
    private boolean watching;
    /**
     * True when the last stop was a real finish and not a configuration change, so enterBackground
     * stores false and the next report says away.
     */
    private boolean finishing;
    /**
     * Token last reported as open or background. It is touched only on the worker thread.
     */
    private String lastToken;
    /**
     * Created lazily by the first report, on the worker thread.
     */
    private SessionManager session;

    /**
     * Reports now and reposts itself every 30 s. It stops once visible reaches zero, and
     * onActivityStopped also removes it.
     */
    private final Runnable beat = new Runnable() {
        @Override public void run() {
            if (visible == 0) return;
            requestSignal();
            main.postDelayed(this, 30_000L);
        }
    };
    /**
     * Posted with a delay by onActivityStopped and removed by onActivityStarted, so a quick return
     * cancels it.
     */
    private final Runnable leave = this::enterBackground;
    /**
     * A single instance lets repeated onAvailable calls remove the pending post, so a burst of
     * network changes leads to one report.
     */
    private final Runnable networkChange = this::requestSignal;

    DevicePresence(Application app) {
        this.app = app;
        prefs = app.getSharedPreferences("laformule_installation", Context.MODE_PRIVATE);
        // "tv" if the UI mode is television or the leanback feature exists, otherwise "mobile".
        // This value goes into every report body.
        int mode = app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        kind = mode == Configuration.UI_MODE_TYPE_TELEVISION
                || app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                ? "tv" : "mobile";
    }

    private void enterBackground() {
        // An activity started again before the delay fired, so nothing has left. The stored flag
        // is true only if the stop was not a final finish and the user allows background
        // reporting.
        if (visible != 0) return;
        prefs.edit().putBoolean(IN_BACKGROUND,
                !finishing && backgroundAllowed()).apply();
        requestSignal();
    }

    /** Non-secret, random installation identity. Deleting app data starts a new one. */
    public static synchronized String installation(Context context) {
        SharedPreferences p = context.getSharedPreferences(
                "laformule_installation", Context.MODE_PRIVATE);
        String value = p.getString("id", null);
        if (value == null) {
            // Builds a 32-character hex id from a random UUID without its dashes. The method is
            // synchronized on the class, so concurrent first calls store one id.
            value = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("id", value).apply();
        }
        return value;
    }

    /** Whether the installation may be reported as running in the background. */
    public boolean backgroundAllowed() {
        return prefs.getBoolean(PERMITTED, true);
    }

    /** Stores the user's choice and reports the resulting state immediately. */
    public void allowBackground(boolean enabled) {
        prefs.edit().putBoolean(PERMITTED, enabled).apply();
        // When background reporting is disabled, the flag is dropped and scheduled reports are
        // cancelled, so a hidden app next reports away.
        if (!enabled) {
            prefs.edit().remove(IN_BACKGROUND).apply();
            PresenceJob.cancel(app);
        }
        requestSignal();
    }

    private void watchNetwork() {
        if (watching) return;
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        try {
            // Each time a default network becomes available, a report runs 750 ms later.
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    main.removeCallbacks(networkChange);
                    main.postDelayed(networkChange, 750);
                }
            });
            watching = true;
        } catch (RuntimeException ignored) {
            // Connectivity callbacks are only an optimization; periodic reports remain.
        }
    }

    /** Reports right away after the session has changed. */
    public void sessionChanged() { requestSignal(); }

    /** Publish the current state off the UI thread. One worker keeps reports ordered. */
    private void requestSignal() {
        // Regular reports use the default network and are not standalone, so they may schedule
        // PresenceJob.
        io.execute(() -> report(null, false));
    }

    /**
     * Runs one scheduled report on the worker thread, over the given network,
     * and posts {@code finished} to the main thread afterwards.
     */
    Future<?> runBackgroundJob(Network network, Runnable finished) {
        // Scheduled reports queue behind pending regular ones on the same worker. An interrupt
        // before the report starts skips it, and finished is posted even if report throws.
        return io.submit(() -> {
            try {
                if (!Thread.currentThread().isInterrupted()) report(network, true);
            } finally {
                main.post(finished);
            }
        });
    }

    static String state(boolean authenticated, boolean visible, boolean allowed, boolean inBackground) {
        // Example: an authenticated, hidden, allowed session with the background flag gives
        // "background". The same session with allowed false gives "away". Without authentication
        // the result is always "away".
        if (!authenticated) return "away";
        if (visible) return "open";
        return allowed && inBackground ? "background" : "away";
    }

    private boolean taskExists() {
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        if (manager == null) return false;
        try {
            // An empty task list makes a hidden app count as away.
            return !manager.getAppTasks().isEmpty();
        } catch (RuntimeException ignored) {
            // Treated as having no task left.
            return false;
        }
    }

    private void report(Network onlyOn, boolean standalone) {
        SessionManager currentSession = session;
        if (currentSession == null) {
            currentSession = new SessionManager(app);
            session = currentSession;
        }
        String current = currentSession.presenceToken();
        boolean visibleNow = visible > 0;
        // A scheduled run while an activity is visible does nothing, because the heartbeat already
        // reports.
        if (standalone && visibleNow) return;

        boolean backgrounded = prefs.getBoolean(IN_BACKGROUND, false);
        // A hidden app counts as retained only if the stored flag is set and a task is still
        // listed.
        boolean retained = !visibleNow && backgrounded && taskExists();
        String stateNow = state(current != null && !current.isEmpty(),
                visibleNow, backgroundAllowed(), retained);
        // After the token changes, the previous token is reported away first, so it does not stay
        // open.
        if (lastToken != null && !lastToken.equals(current)) {
            send(lastToken, "away", null);
            lastToken = null;
        }
        if ("away".equals(stateNow)) {
            PresenceJob.cancel(app);
            // The flag is removed only when nothing is visible and no task is retained, so a
            // visible but unauthenticated app keeps it.
            if (!visibleNow && !retained) prefs.edit().remove(IN_BACKGROUND).apply();
            // Away is sent once for the last reported token. Forgetting the token means later away
            // reports send nothing.
            if (lastToken != null) send(lastToken, "away", null);
            lastToken = null;
            return;
        }
        if ("background".equals(stateNow)) {
            // Only regular reports ensure the job, so a scheduled run never schedules itself from
            // here.
            if (!standalone) PresenceJob.ensure(app);
        } else {
            PresenceJob.cancel(app);
        }
        // The token is recorded before sending, so a failed send still counts as reported.
        lastToken = current;
        send(current, stateNow, onlyOn);
    }

    private void send(String token, String stateNow, Network onlyOn) {
        HttpURLConnection c = null;
        try {
            URL url = new URL("https://presence.example/v1/presence");
            c = (HttpURLConnection) (onlyOn == null
                    ? url.openConnection() : onlyOn.openConnection(url));
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setDoOutput(true);
            // Form body such as kind=tv&state=open. The bearer token in the header identifies the
            // session.
            byte[] body = ("kind=" + kind + "&state=" + stateNow).getBytes(StandardCharsets.US_ASCII);
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            // Reading the response code completes the exchange. The response body is not read.
            c.getResponseCode();
        } catch (IOException ignored) {
            // Presence is best effort; network failures are ignored.
        } finally {
            if (c != null) c.disconnect();
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle s) {}
    @Override public void onActivityStarted(Activity a) {
        // Only the change from 0 to 1 visible activities counts as coming to the foreground. It
        // clears the pending leave and the flag, then restarts the heartbeat at once.
        if (++visible != 1) return;
        finishing = false;
        prefs.edit().remove(IN_BACKGROUND).apply();
        main.removeCallbacks(leave);
        main.removeCallbacks(beat);
        watchNetwork();
        main.post(beat);
    }
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {
        if (--visible != 0) return;
        // Configuration changes are excluded, so a rotation is not taken as the app finishing.
        finishing = a.isFinishing() && !a.isChangingConfigurations();
        main.removeCallbacks(beat);
        // Debounce activity transitions and configuration changes.
        main.postDelayed(leave, 1_200L);
    }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
