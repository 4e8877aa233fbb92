/*
 * Keeps a time-limited playback lease with a remote service so that protected media only loads
 * while the lease is current. start() creates a random lease id and sends "start" on a background
 * executor, and the reply is handled back on the main Handler. A successful reply sets validUntil
 * and schedules a renewal and an expiry check on that Handler, and each renewal repeats the
 * exchange. stop() and fail() clear the shared state and send a "stop" that nobody waits for.
 * guard() wraps the player's data sources so every open and read checks the same validUntil the
 * timers maintain.
 */
package fr.dalroza.tv.ui.player;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import fr.dalroza.tv.utils.PlaybackRecoveryPolicy;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Client side of the watch-seat lease. */
final class PlaybackSeat {

    /**
     * A renewal every 20 s comes well before expiry: accepted leases are at least 30 s, minus the
     * 5 s margin, so at least 25 s.
     */
    private static final long RENEW_INTERVAL = 20_000;
    private static final long RETRY_INTERVAL = 4_000;
    /**
     * Taken off the server's lease length so local expiry comes before the server's.
     */
    private static final long CLOCK_MARGIN = 5_000;
    private static final String ENDPOINT = "https://playback-seat.example/v1/playback";
    /**
     * One thread, so start, renew and stop requests go out one at a time in the order they were
     * queued.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Each attempt is capped at 5 seconds, with no redirects and no silent retries, so every
     * failure reaches the reply mapping in send().
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .callTimeout(5, TimeUnit.SECONDS).followRedirects(false)
            .followSslRedirects(false).retryOnConnectionFailure(false).build();

    private final String token;
    private final Handler main;
    private final Executor io;
    private final Gateway gateway;
    private String lease;
    /**
     * Written on the main thread and read by GuardedSource on the player's loading threads, hence
     * volatile; 0 means no valid lease.
     */
    private volatile long validUntil;
    private Consumer<PlaybackRecoveryPolicy.Failure> onFailure;
    private final Runnable renewal = PlaybackSeat.this::renew;
    private final Runnable expiration = () ->
            fail(PlaybackRecoveryPolicy.Failure.PLAYBACK_CHECK);

    /**
     * Uses the shared single-thread executor and the real HTTP call in send().
     */
    PlaybackSeat(String token, Handler main) {
        this(token, main, IO, PlaybackSeat::send);
    }

    PlaybackSeat(String token, Handler main, Executor io, Gateway gateway) {
        this.token = token;
        this.main = main;
        this.io = io;
        this.gateway = gateway;
    }

    boolean managed() {
        return token != null && !token.isEmpty();
    }

    /**
     * Runs ready at once when no token is set or a lease is still valid. Otherwise it only acts
     * when no lease exists, so a call made while a start is still pending does nothing and its
     * ready is not run.
     */
    void start(Runnable ready, Consumer<PlaybackRecoveryPolicy.Failure> failed) {
        if (!managed() || valid()) {
            ready.run();
        } else if (lease == null) {
            onFailure = failed;
            // A random UUID without dashes, 32 hex characters; replies for any other id are
            // dropped in exchange().
            lease = UUID.randomUUID().toString().replace("-", "");
            exchange("start", lease, ready);
        }
    }

    /**
     * Clears lease first, so any reply still in flight sees a different lease and is ignored.
     */
    void stop() {
        main.removeCallbacks(renewal);
        main.removeCallbacks(expiration);
        var current = lease;
        lease = null;
        validUntil = 0;
        onFailure = null;
        if (current != null) {
            io.execute(() -> gateway.exchange(token, "stop", current));
        }
    }

    private boolean valid() {
        // Uses elapsedRealtime, which is monotonic, so wall-clock changes cannot extend or cut
        // short a lease.
        return SystemClock.elapsedRealtime() < validUntil;
    }

    private void renew() {
        if (lease == null) {
            return;
        }
        if (!valid()) {
            fail(PlaybackRecoveryPolicy.Failure.PLAYBACK_CHECK);
            return;
        }
        exchange("renew", lease, null);
    }

    private void exchange(String action, String requested, Runnable ready) {
        io.execute(() -> {
            // Taken before the request, so time spent waiting on the network counts against the
            // lease.
            long sentAt = SystemClock.elapsedRealtime();
            var reply = gateway.exchange(token, action, requested);
            main.post(() -> {
                // Drops the reply if the seat was stopped or restarted in the meantime.
                if (!requested.equals(lease)) {
                    return;
                }
                if (ready == null && !valid()) {
                    fail(PlaybackRecoveryPolicy.Failure.PLAYBACK_CHECK);
                } else if (reply.failure != null) {
                    // A failed start always ends the seat. A renewal only retries, every 4 s, on
                    // PLAYBACK_CHECK with status 0, meaning an I/O or JSON error or a 5xx. The
                    // retry loop ends once renew() finds the lease expired.
                    if (ready != null || reply.failure != PlaybackRecoveryPolicy.Failure.PLAYBACK_CHECK
                            || reply.status != 0) {
                        fail(reply.failure);
                    } else {
                        main.postDelayed(renewal, RETRY_INTERVAL);
                    }
                } else {
                    // Example: sent at 100000 ms with leaseMs 60000 gives validUntil 155000, so
                    // expiry fires about 55 s after the request.
                    validUntil = sentAt + reply.leaseMs - CLOCK_MARGIN;
                    if (!valid()) {
                        fail(PlaybackRecoveryPolicy.Failure.PLAYBACK_CHECK);
                        return;
                    }
                    main.removeCallbacks(expiration);
                    main.postDelayed(expiration, validUntil - SystemClock.elapsedRealtime());
                    main.postDelayed(renewal, RENEW_INTERVAL);
                    if (ready != null) {
                        ready.run();
                    }
                }
            });
        });
    }

    private void fail(PlaybackRecoveryPolicy.Failure failure) {
        var callback = onFailure;
        stop();
        if (callback != null) {
            callback.accept(failure);
        }
    }

    /**
     * Turns an HTTP exchange into a Reply. Status 0 marks a failure worth retrying, and any other
     * status makes a renewal failure final.
     */
    private static Reply send(String token, String action, String lease) {
        var request = new Request.Builder().url(ENDPOINT)
                .header("Authorization", "Bearer " + token)
                .post(new FormBody.Builder().add("action", action).add("lease", lease).build())
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            int status = response.code();
            // A successful stop needs no body.
            if (status == 200 && "stop".equals(action)) {
                return new Reply(0, null, status);
            }
            if (response.body() != null) {
                var body = new JSONObject(response.body().string());
                if (status == 200) {
                    long leaseMs = body.optLong("leaseMs");
                    // A missing leaseMs (optLong gives 0) or one outside 30–90 s falls through to
                    // PLAYBACK_CHECK with status 200, which is final for a renewal.
                    if (leaseMs >= 30_000 && leaseMs <= 90_000) {
                        return new Reply(leaseMs, null, status);
                    }
                } else if (status == 409 && "SCREEN_LIMIT".equals(body.optString("error"))) {
                    return new Reply(0, PlaybackRecoveryPolicy.Failure.SCREEN_LIMIT, status);
                }
            }
            // Only reached when the body parsed as JSON; a 401 or 403 with a non-JSON body ends in
            // the catch as PLAYBACK_CHECK instead.
            if (status == 401 || status == 403) {
                return new Reply(0, PlaybackRecoveryPolicy.Failure.PLAYBACK_ACCESS, status);
            }
            return new Reply(0, PlaybackRecoveryPolicy.Failure.PLAYBACK_CHECK,
                    status >= 500 ? 0 : status);
        } catch (IOException | JSONException error) {
            return new Reply(0, PlaybackRecoveryPolicy.Failure.PLAYBACK_CHECK, 0);
        }
    }

    /**
     * Leaves the factory unwrapped when there is no token, since no lease is ever kept then.
     */
    DataSource.Factory guard(DataSource.Factory factory) {
        return managed() ? () -> new GuardedSource(factory.createDataSource()) : factory;
    }

    private final class GuardedSource implements DataSource {
        private final DataSource upstream;

        GuardedSource(DataSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            if (!valid()) {
                throw new LeaseLost();
            }
            return upstream.open(dataSpec);
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            if (!valid()) {
                throw new LeaseLost();
            }
            return upstream.read(target, offset, length);
        }

        @Override
        public void close() throws IOException {
            upstream.close();
        }

        @Override
        public Uri getUri() {
            return upstream.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return upstream.getResponseHeaders();
        }

        @Override
        public void addTransferListener(TransferListener listener) {
            upstream.addTransferListener(listener);
        }
    }

    /**
     * An IOException, so the player treats a lost lease as a load error on the open or read in
     * progress.
     */
    static final class LeaseLost extends IOException {}

    interface Gateway {
        Reply exchange(String token, String action, String lease);
    }

    static final class Reply {
        final long leaseMs;
        final PlaybackRecoveryPolicy.Failure failure;
        final int status;

        Reply(long leaseMs, PlaybackRecoveryPolicy.Failure failure, int status) {
            this.leaseMs = leaseMs;
            this.failure = failure;
            this.status = status;
        }
    }
}
