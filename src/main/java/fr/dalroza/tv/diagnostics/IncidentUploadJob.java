/*
 * Uploads queued incident records from Incidents as a scheduled background job. onStartJob starts
 * a worker thread that reads the pending queue, POSTs each entry and acknowledges it. onStopJob
 * marks the shared Upload as cancelled and disconnects any open connection to interrupt the
 * worker. The worker reports back on the main thread, and only the Upload still held in active may
 * call jobFinished, so a stopped run never finishes a job it no longer owns.
 */
package fr.dalroza.tv.diagnostics;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IncidentUploadJob extends JobService {
	private static final String ENDPOINT = "https://incidents.example/v1/incidents";

	/**
	 * Per-run state shared by the main thread and the worker; the fields are volatile because
	 * onStopJob sets cancelled and reads connection from another thread.
	 */
	private static final class Upload {
		final JobParameters params;
		volatile HttpURLConnection connection;
		volatile boolean cancelled;

		Upload(JobParameters params) {
			this.params = params;
		}
	}

	/**
	 * Written only on the main thread, so comparing it by identity tells whether a worker's run is
	 * still the current one.
	 */
	private Upload active;

	@Override public boolean onStartJob(JobParameters params) {
		if (!Incidents.enabled())
			return false;
		Upload upload = active = new Upload(params);
		new Thread(() -> run(upload), "lf-incident-upload").start();
		// Returning true keeps the job running until run calls jobFinished.
		return true;
	}

	@Override public boolean onStopJob(JobParameters params) {
		Upload upload = active;
		active = null;
		if (upload != null) {
			upload.cancelled = true;
			HttpURLConnection connection = upload.connection;
			if (connection != null)
				connection.disconnect();
		}
		// The scheduler is asked to reschedule only while diagnostics stay enabled.
		return Incidents.enabled();
	}

	private void run(Upload upload) {
		// Starts true so that an exception or the break leaves it set; only completing the loop
		// clears it.
		boolean retry = true;
		uploading: {
			try {
				JSONArray pending = Incidents.pending();
				for (int i = 0; i < pending.length() && !upload.cancelled && Incidents.enabled(); i++) {
					JSONObject incident = pending.getJSONObject(i);
					// localTime drives the local age cutoff in Incidents.pending and is not sent.
					incident.remove("localTime");
					int status = send(upload, incident);
					// Rejected payloads are dropped; any other failure keeps the queue for a retry
					if ((status < 200 || status >= 300) && status != 400 && status != 413 && status != 422)
						break uploading;
					// For example, 413 reaches here and the rejected record is removed; 503 breaks
					// out with retry still true.
					Incidents.acknowledge(incident.getString("id"));
				}
				retry = false;
			} catch (Exception ignored) {
			}
		}
		boolean finalRetry = retry;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (active == upload) {
				active = null;
				jobFinished(upload.params, finalRetry && Incidents.enabled());
				// After a full pass, schedule queues a new job if entries arrived meanwhile.
				if (!finalRetry)
					Incidents.schedule();
			}
		});
	}

	private int send(Upload upload, JSONObject incident) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(ENDPOINT).openConnection();
		// Published so onStopJob can disconnect a blocked connect or read.
		upload.connection = connection;
		try {
			// Checked after publishing the connection, so a stop is caught either by the flag or
			// by disconnect.
			if (upload.cancelled || !Incidents.enabled())
				throw new IOException("Cancelled");
			byte[] body = incident.toString().getBytes(StandardCharsets.UTF_8);
			// A 3xx is therefore neither success nor a rejection status, so it keeps the queue for
			// retry.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setFixedLengthStreamingMode(body.length);
			connection.setDoOutput(true);
			try (OutputStream stream = connection.getOutputStream()) {
				stream.write(body);
			}
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
			upload.connection = null;
		}
	}
}
