/*
 * Collects incidents (Java crashes, crash or ANR exits of the previous process, playback errors,
 * slow operations) into a JSON queue in SharedPreferences, only while the user has opted in. Queue
 * access is synchronized on the class, and the "consent" timestamp acts as an epoch: toggling the
 * option clears all stored state and writes a new timestamp, so work captured under an older one
 * is discarded. Each successful write calls schedule, which registers IncidentUploadJob whenever
 * the queue is non-empty. initialize must run first, since enabled() is false while state is null.
 */
package fr.dalroza.tv.diagnostics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Incidents {
	/**
	 * One id shared by schedule, its pending-job check and setEnabled's cancel, so at most one
	 * upload job exists.
	 */
	static final int JOB = 4421;
	private static final String PREFS = "lf_incidents";
	/**
	 * Seven days in milliseconds (7 × 86,400,000); older entries are dropped by pending.
	 */
	private static final long KEEP_LOCAL = 7 * 86_400_000L;
	private static final int MAX_PENDING = 32;
	/**
	 * Runs record's writes one at a time off the caller's thread, in submission order.
	 */
	private static final Executor writer = Executors.newSingleThreadExecutor();
	/**
	 * Kept in memory so the crash handler can use it without reading preferences.
	 */
	private static volatile String stage = "application";
	private static SharedPreferences state;
	private static Context app;
	private static int version;
	private static String model;

	private Incidents() {
	}

	public static void initialize(Context context) {
		try {
			app = context.getApplicationContext();
			state = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
			// Characters outside letters, digits, space, underscore and hyphen become spaces, then
			// leading non-alphanumerics go; for example "  (X)-Box 2" becomes "X -Box 2".
			model = Build.MODEL.replaceAll("[^A-Za-z0-9 _-]", " ").trim()
				.replaceFirst("^[^A-Za-z0-9]+", "");
			if (model.isEmpty())
				model = "Android";
			model = model.substring(0, Math.min(model.length(), 40));
			Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			if (previous != null)
				Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
					try {
						if (enabled()) {
							enqueue("crash", stage, 0, 0, frame(error), version);
							state.edit().putLong("javaCrash", System.currentTimeMillis()).commit();
						}
					} catch (Exception ignored) {
					} finally {
						previous.uncaughtException(thread, error);
					}
				});

			if (!enabled())
				return;
			// Previous-run values are read before this run overwrites them.
			long lastStart = state.getLong("started", 0), now = System.currentTimeMillis();
			// With no stored consent, defaulting to now makes every exit fail the time window
			// below.
			long consentAt = state.getLong("consent", now);
			long recordedJavaCrash = state.getLong("javaCrash", 0);
			long recordedExit = state.getLong("lastExit", 0);
			String previousStage = state.getString("stage", "application");
			int previousVersion = state.getInt("version", version);
			state.edit().putLong("started", now).putInt("version", version)
				.putString("stage", "application").apply();
			// Only on API 30+, which provides ApplicationExitInfo, and only after an earlier
			// recorded start.
			if (Build.VERSION.SDK_INT >= 30 && lastStart > 0)
				new Thread(() -> {
					try {
						ActivityManager manager = app.getSystemService(ActivityManager.class);
						if (manager == null)
							return;
						for (ApplicationExitInfo item : manager.getHistoricalProcessExitReasons(app.getPackageName(), 0, 1)) {
							long exitTime = item.getTimestamp();
							// Example: lastStart 1000, consent 500, recordedExit 1200; an exit at
							// 1100 is skipped as already reported.
							if (exitTime < Math.max(lastStart, consentAt) || exitTime <= recordedExit || exitTime >= now)
								continue;
							// Reasons other than ANR and crash are ignored; a crash within 10,000
							// ms of javaCrash, such as 58,000 against 50,000, counts as the same
							// crash.
							int reason = item.getReason();
							// Crashes already reported by the Java handler are skipped
							if (reason != ApplicationExitInfo.REASON_ANR
								&& ((reason != ApplicationExitInfo.REASON_CRASH && reason != ApplicationExitInfo.REASON_CRASH_NATIVE)
								|| Math.abs(exitTime - recordedJavaCrash) <= 10_000L))
								continue;
							synchronized (Incidents.class) {
								// Rechecked under the lock, so toggling the option during the
								// lookup discards the result.
								if (enabled() && state.getLong("consent", 0) == consentAt) {
									enqueue(reason == ApplicationExitInfo.REASON_ANR ? "anr" : "crash",
										previousStage, reason, 0, "", previousVersion);
									// Advancing lastExit keeps the same exit from being reported
									// on the next launch.
									state.edit().putLong("lastExit", exitTime).commit();
								}
							}
						}
					} catch (RuntimeException ignored) {
					} finally {
						schedule();
					}
				}, "lf-exit-history").start();
			schedule();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The in-memory stage always updates; it is persisted only while enabled.
	 */
	public static void stage(String name) {
		stage = name;
		try {
			if (enabled())
				state.edit().putString("stage", name).apply();
		} catch (RuntimeException ignored) {
		}
	}

	public static void playbackError(int code, Throwable error) {
		if (enabled())
			record("playback", "lecteur", code, 0, frame(error));
	}

	/**
	 * startedAt must come from elapsedRealtime; with a threshold of 500 and 750 elapsed, 750 is
	 * recorded.
	 */
	public static void slowOperation(String name, long startedAt, long thresholdMillis) {
		long duration = SystemClock.elapsedRealtime() - startedAt;
		if (duration >= thresholdMillis)
			record("slow", name, 0, duration, "");
	}

	private static void record(String kind, String where, int code, long duration, String trace) {
		if (!enabled())
			return;
		// Captured on the caller's thread; if consent changes before the executor runs, the write
		// is dropped.
		long consentAt = state.getLong("consent", 0);
		writer.execute(() -> {
			try {
				synchronized (Incidents.class) {
					if (consentAt != state.getLong("consent", 0)
						|| !enqueue(kind, where, code, duration, trace, version))
						return;
				}
				// Called outside the lock, and only when enqueue committed.
				schedule();
			} catch (RuntimeException ignored) {
			}
		});
	}

	static boolean enabled() {
		return state != null && state.getBoolean("enabled", false);
	}

	public static void showSettings(Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle("Diagnostics automatiques")
			.setMessage("Option facultative. Envoie à La Formule les incidents, la version Android, le modèle et une référence aléatoire pour compter les appareils. Aucun lien de bouquet, titre regardé, identifiant ni mot de passe n’est envoyé. Les rapports sont conservés 30 jours côté serveur.")
			.setNegativeButton("Retour", null)
			.setPositiveButton(enabled() ? "Désactiver" : "Activer", (dialog, choice) -> setEnabled(!enabled()))
			.show();
	}

	static synchronized void setEnabled(boolean enabled) {
		// Returning when unchanged avoids wiping the queue and regenerating the device reference.
		if (state == null || enabled == enabled())
			return;
		long now = System.currentTimeMillis();
		// clear removes the queue and exit history; a random device reference is stored only when
		// enabling.
		state.edit().clear().putBoolean("enabled", enabled).putString("device", enabled ? uuid() : "")
			.putLong("consent", now).putLong("started", now).putString("stage", stage)
			.putInt("version", version).commit();
		// Disabling also cancels any pending upload job.
		if (!enabled) {
			JobScheduler scheduler = app.getSystemService(JobScheduler.class);
			if (scheduler != null)
				scheduler.cancel(JOB);
		}
	}

	private static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String frame(Throwable error) {
		// Walks the error and at most three causes, returning the first frame in the
		// fr.dalroza.tv. package with a positive line number that passes the 150-character and
		// character-set checks, else "".
		for (int level = 0; error != null && level < 4; level++, error = error.getCause()) {
			for (StackTraceElement line : error.getStackTrace()) {
				if (line.getClassName().startsWith("fr.dalroza.tv.") && line.getLineNumber() > 0) {
					String value = line.getClassName() + "#" + line.getMethodName() + ":" + line.getLineNumber();
					if (value.length() <= 150 && value.matches("[A-Za-z0-9.$#<>_:]+"))
						return value;
				}
			}
		}
		return "";
	}

	private static synchronized boolean enqueue(String kind, String where, int code, long duration,
			String trace, int appVersion) {
		if (!enabled())
			return false;
		long now = System.currentTimeMillis();
		JSONArray pending = pending();
		try {
			// Negative codes become 0 and duration is clamped to 0 to 3,600,000 ms, so 5,000,000
			// is stored as 3,600,000.
			JSONObject item = new JSONObject().put("id", uuid()).put("device", state.getString("device", ""))
				.put("version", appVersion).put("sdk", Build.VERSION.SDK_INT).put("model", model)
				.put("kind", kind).put("stage", where).put("code", Math.max(0, code))
				.put("duration", Math.min(3_600_000L, Math.max(0, duration))).put("frame", trace).put("localTime", now);
			// At 32 entries the oldest, at index 0, is evicted before appending, so the queue
			// stays at 32.
			if (pending.length() >= MAX_PENDING)
				pending.remove(0);
			pending.put(item);
			// The commit result is returned so record skips scheduling when persistence failed.
			return state.edit().putString("queue", pending.toString()).commit();
		} catch (JSONException ignored) {
			return false;
		}
	}

	/**
	 * Returns a fresh filtered array; entries older than KEEP_LOCAL or lacking localTime (read as
	 * 0) are pruned from storage, and unparseable JSON wipes the queue.
	 */
	static synchronized JSONArray pending() {
		JSONArray result = new JSONArray();
		if (!enabled())
			return result;
		try {
			JSONArray queue = new JSONArray(state.getString("queue", "[]"));
			long oldest = System.currentTimeMillis() - KEEP_LOCAL;
			for (int i = 0; i < queue.length(); i++) {
				JSONObject item = queue.getJSONObject(i);
				if (item.optLong("localTime") >= oldest)
					result.put(item);
			}
			if (result.length() != queue.length())
				state.edit().putString("queue", result.toString()).apply();
		} catch (JSONException broken) {
			state.edit().remove("queue").apply();
		}
		return result;
	}

	static synchronized void acknowledge(String id) {
		if (!enabled())
			return;
		// An unknown id leaves the contents unchanged, though the queue is still rewritten.
		JSONArray kept = new JSONArray(), pending = pending();
		for (int i = 0; i < pending.length(); i++) {
			JSONObject item = pending.optJSONObject(i);
			if (item != null && !id.equals(item.optString("id")))
				kept.put(item);
		}
		state.edit().putString("queue", kept.toString()).commit();
	}

	static void schedule() {
		try {
			if (!enabled() || pending().length() == 0)
				return;
			JobScheduler scheduler = app.getSystemService(JobScheduler.class);
			// An already pending job is left alone rather than duplicated.
			if (scheduler == null || scheduler.getPendingJob(JOB) != null)
				return;
			// The 30-second exponential backoff applies when the job finishes asking for a retry.
			scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(app, IncidentUploadJob.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
		} catch (RuntimeException ignored) {
		}
	}
}
