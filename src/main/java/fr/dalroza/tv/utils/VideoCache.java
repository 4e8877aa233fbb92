/*
 * Owns one process-wide Media3 SimpleCache for VOD playback, stored in the app cache folder
 * "vod-cache". It is bounded by an LRU evictor whose size is read from preferences when the cache
 * is first built. Players call acquire and releasePlayback in pairs. A clear requested while the
 * count is positive only sets a flag, and the last release runs it on a single worker thread.
 * Shared fields are guarded by the class monitor, and the settings dialog reads usage on that
 * worker before posting text to the main thread.
 */
package fr.dalroza.tv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cache VOD borné (100/300/700/1500 Mo) avec éviction LRU.
 * Uniquement lecture : aucune API de téléchargement hors
 * connexion.
 */
public final class VideoCache {
    private static final String PREFERENCES = "video_cache38";
    private static final String LIMIT_KEY = "limit_bytes";
    private static final long MIB = 1024L * 1024L;
    /**
     * These are the only accepted limits; validLimit rejects any other stored or passed value.
     */
    private static final long[] LIMITS = {
            100 * MIB,
            300 * MIB,
            700 * MIB,
            1500L * MIB
    };
    /**
     * The default limit equals LIMITS[1], which is also the default choice in chooseLimit.
     */
    private static final long LIMIT = 300 * MIB;
    private static SimpleCache cache;
    /**
     * Size the current evictor was built with. A newly saved limit does not change it, because the
     * cache is created only once per process.
     */
    private static long activeLimit = LIMIT;
    /**
     * Number of acquired playbacks not yet released. clearRequested marks a clear that is deferred
     * until this count returns to zero.
     */
    private static int activePlaybacks;
    private static boolean clearRequested;
    /**
     * A single daemon thread, so settings reads and deferred clears run in submission order and
     * the thread does not keep the JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "video-cache-settings");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private VideoCache() {}

    public static synchronized SimpleCache get(Context context) {
        // Built lazily from the application context so no Activity is retained. Media3 allows only
        // one SimpleCache per folder, hence the single shared instance.
        if (cache == null) {
            Context app = context.getApplicationContext();
            File directory = new File(app.getCacheDir(), "vod-cache");
            activeLimit = limitBytes(app);
            cache = new SimpleCache(
                    directory,
                    new LeastRecentlyUsedCacheEvictor(activeLimit),
                    new StandaloneDatabaseProvider(app));
        }
        return cache;
    }

    public static CacheDataSource.Factory mediaSource(
            SimpleCache shared,
            DataSource.Factory upstream,
            boolean preparing) {
        // While preparing, no flags are set. Afterwards, FLAG_IGNORE_CACHE_ON_ERROR makes a
        // request bypass the cache after any cache error and read from the upstream source.
        return new CacheDataSource.Factory()
                .setCache(shared)
                .setUpstreamDataSourceFactory(upstream)
                .setFlags(preparing ? 0 : CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * Acquiert un lecteur protégé par comptage :
     * un nettoyage demandé pendant la lecture sera exécuté
     * uniquement après la libération du dernier lecteur VOD.
     */
    public static synchronized SimpleCache acquire(Context context) {
        SimpleCache shared = get(context);
        activePlaybacks++;
        return shared;
    }

    /**
     * Must follow each acquire. Extra releases cannot push the count below zero.
     */
    public static void releasePlayback(Context context) {
        Context app = context.getApplicationContext();
        synchronized (VideoCache.class) {
            if (activePlaybacks > 0) activePlaybacks--;
            // Nothing more happens unless this was the last playback and a clear is pending.
            if (activePlaybacks != 0 || !clearRequested) return;
        }
        IO.execute(() -> {
            synchronized (VideoCache.class) {
                // The condition is checked again on the worker, because a new acquire may have
                // started between the release and this task. A RuntimeException leaves
                // clearRequested set, so the next last release retries the clear.
                if (activePlaybacks == 0 && clearRequested) {
                    try {
                        clearNow(app);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        });
    }

    public static long limitBytes(Context context) {
        long saved = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getLong(LIMIT_KEY, LIMIT);
        // A missing key yields LIMIT, and any value outside LIMITS also falls back to it.
        return validLimit(saved) ? saved : LIMIT;
    }

    public static void setLimitBytes(Context context, long bytes) {
        if (!validLimit(bytes)) {
            throw new IllegalArgumentException("Unsupported cache limit");
        }
        // Saved asynchronously with apply. The running evictor keeps activeLimit until the cache
        // is next built.
        context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putLong(LIMIT_KEY, bytes)
                .apply();
    }

    public static synchronized long usageBytes(Context context) {
        // get may create the cache on first use, so this call can touch disk.
        return get(context).getCacheSpace();
    }

    public static synchronized void clear(Context context) {
        // With a playback active only the flag is set, and the last releasePlayback performs the
        // removal.
        if (activePlaybacks > 0) {
            clearRequested = true;
            return;
        }
        clearNow(context.getApplicationContext());
    }

    /**
     * Callers hold the class lock. With a live cache, each resource is removed through it while
     * iterating over a copy of the keys. Otherwise the folder and its database entries are
     * deleted, and the provider is closed even on failure.
     */
    private static void clearNow(Context app) {
        if (cache != null) {
            for (String key : new ArrayList<>(cache.getKeys())) {
                cache.removeResource(key);
            }
        } else {
            File directory = new File(app.getCacheDir(), "vod-cache");
            StandaloneDatabaseProvider provider = new StandaloneDatabaseProvider(app);
            try {
                SimpleCache.delete(directory, provider);
            } finally {
                provider.close();
            }
        }
        // The flag is reset only when removal completes, so a throw keeps the request pending.
        clearRequested = false;
    }

    /**
     * Ouvre une dialogue autonome de réglage du cache.
     * Le statut est rafraîchi sur un worker.
     */
    public static void showSettings(Activity activity) {
        if (!available(activity)) return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Stockage vidéo temporaire")
                .setMessage("Calcul du volume utilisé…")
                .setPositiveButton("Plafond", null)
                .setNeutralButton("Vider", null)
                .setNegativeButton("Fermer", null)
                .create();
        // The buttons exist only once the dialog is shown. Replacing their click listeners here
        // keeps the dialog open on Plafond and Vider instead of dismissing it.
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> chooseLimit(activity, dialog));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(view -> clearFromSettings(activity, dialog));
            refreshSettings(activity, dialog);
        });
        dialog.show();
    }

    private static void chooseLimit(Activity activity, AlertDialog parent) {
        long current = limitBytes(activity);
        String[] labels = new String[LIMITS.length];
        // The selection starts on index 1 (300 Mo) and moves to the entry equal to the saved
        // limit.
        int checked = 1;
        for (int i = 0; i < LIMITS.length; i++) {
            // Labels come from dividing by MIB, so 1500 * MIB gives "1500 Mo".
            labels[i] = LIMITS[i] / MIB + " Mo";
            if (LIMITS[i] == current) checked = i;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Plafond du cache")
                .setSingleChoiceItems(labels, checked, (picker, which) -> {
                    setLimitBytes(activity, LIMITS[which]);
                    picker.dismiss();
                    // Refreshing the parent shows the newly selected limit next to the active one.
                    refreshSettings(activity, parent);
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    private static void refreshSettings(Activity activity, AlertDialog dialog) {
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            try {
                final long used;
                final long active;
                final boolean pendingClear;
                // Usage, active limit and pending flag are read under one lock, so they describe
                // the same moment.
                synchronized (VideoCache.class) {
                    used = usageBytes(app);
                    active = activeLimit;
                    pendingClear = clearRequested;
                }
                long selected = limitBytes(app);
                String message = "Utilisé : " + formatBytes(used)
                        + "\nPlafond choisi : " + formatBytes(selected)
                        + "\n\nCache temporaire pour la lecture, sans téléchargement hors connexion.";
                // A differing value means the choice was saved while the evictor still uses the
                // old limit.
                if (selected != active) {
                    message += "\n\nPlafond actuel : " + formatBytes(active)
                            + ". Le nouveau plafond sera appliqué au prochain lancement de l’application.";
                }
                if (pendingClear) {
                    message += "\n\nLe cache sera vidé à la fin de la lecture en cours.";
                }
                final String result = message;
                MAIN.post(() -> {
                    // The activity may have finished or the dialog closed while the worker ran; in
                    // that case the update is dropped.
                    if (available(activity) && dialog.isShowing()) dialog.setMessage(result);
                });
            } catch (RuntimeException exception) {
                MAIN.post(() -> {
                    if (available(activity) && dialog.isShowing()) {
                        dialog.setMessage("Volume indisponible. Le plafond enregistré est de "
                                + formatBytes(limitBytes(app)) + ".");
                    }
                });
            }
        });
    }

    private static void clearFromSettings(Activity activity, AlertDialog dialog) {
        Button clear = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The button stays disabled until the worker reports back, so repeated taps cannot queue
        // several clears.
        clear.setEnabled(false);
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            boolean success;
            boolean pending;
            synchronized (VideoCache.class) {
                try {
                    clear(app);
                    success = true;
                } catch (RuntimeException exception) {
                    success = false;
                }
                // Read inside the same lock as clear, so it tells whether this call was deferred
                // behind a playback.
                pending = clearRequested;
            }
            final String result = success ? (pending
                    ? "Vidage prévu à la fin de la lecture"
                    : "Cache vidéo vidé") : "Impossible de vider le cache vidéo";
            MAIN.post(() -> {
                if (!available(activity) || !dialog.isShowing()) return;
                clear.setEnabled(true);
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                refreshSettings(activity, dialog);
            });
        });
    }

    private static boolean validLimit(long bytes) {
        for (long limit : LIMITS) {
            if (bytes == limit) return true;
        }
        return false;
    }

    private static boolean available(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static String formatBytes(long bytes) {
        // Locale.FRANCE prints a decimal comma, so 314572800 bytes gives "300,0 Mo".
        return String.format(Locale.FRANCE, "%.1f Mo", bytes / (double) MIB);
    }
}
