/*
 * Pre-loads the start of a film into the shared video cache with a hidden, muted player that never
 * plays. start cancels any earlier run and obtains a PlaybackSeat. Once the seat is granted,
 * prepare builds the player, and poll then checks the buffer every 250 ms until about 20 s is
 * held, the item ends, 60 s pass or the player fails. Network reads are capped at 12 MiB by
 * LimitedSource instances sharing one counter. Every outcome goes through finish, which reports
 * one French status message and tears down through cancel.
 */
package fr.dalroza.tv.ui.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.utils.VideoCache;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class FilmPreparation {
    static final int TARGET_MS = 20_000;
    static final long MAX_BYTES = 12L * 1024L * 1024L;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    private ExoPlayer reader;
    private PlaybackSeat playbackSeat;
    private Consumer<String> result;
    /**
     * lease is true while this run holds the cache from VideoCache.acquire, so cancel releases it
     * only once.
     */
    private boolean lease;
    private long deadline;

    public FilmPreparation(Context context) {
        app = context.getApplicationContext();
    }

    public void start(String sourceUrl, long positionMs, boolean tvConnection,
                      Consumer<String> completion) {
        cancel();
        result = completion;
        // The seat calls prepare when it is granted, or finish with the failure's message.
        playbackSeat = new PlaybackSeat(new SessionManager(app).presenceToken(), main);
        playbackSeat.start(() -> prepare(sourceUrl, positionMs, tvConnection),
                failure -> finish(failure.message));
    }

    private void prepare(String sourceUrl, long positionMs, boolean tvConnection) {
        try {
            // One budget is shared by every LimitedSource the cache creates, so the 12 MiB cap
            // covers all connections of this run together.
            AtomicLong bytes = new AtomicLong(MAX_BYTES);
            DataSource.Factory upstream = new DefaultDataSource.Factory(app);
            CacheDataSource.Factory cache = VideoCache.mediaSource(
                    VideoCache.acquire(app),
                    () -> new LimitedSource(upstream.createDataSource(), bytes), true);
            lease = true;
            DefaultLoadControl load = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(TARGET_MS, TARGET_MS, 500, 500)
                    .setTargetBufferBytes((int) MAX_BYTES)
                    .build();
            // Passes 0 as the minimum loadable retry count, so failed loads, including the
            // budget's IOException, surface as player errors.
            reader = new ExoPlayer.Builder(app).setLoadControl(load)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(app)
                            .setDataSourceFactory(playbackSeat.guard(cache))
                            .setLoadErrorHandlingPolicy(
                                    new DefaultLoadErrorHandlingPolicy(0)))
                    .build();
            PlayerPreferences preferences = new PlayerPreferences(app);
            ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
            ConnectionTuning.Profile profile = preferences.connectionProfile(tvConnection,
                    manager != null && manager.isActiveNetworkMetered());
            // The height ceiling comes from a fresh ConnectionTuning for the current connection
            // and metering, capped by the manual quality choice.
            int ceiling = new ConnectionTuning(profile)
                    .ceiling(preferences.qualityHeight());
            reader.setTrackSelectionParameters(
                    preferences.applyQuality(preferences.applyTo(
                            reader.getTrackSelectionParameters())).buildUpon()
                            .setMaxVideoSize(4096, ceiling).build());
            reader.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    // An exhausted budget picks the data-limit message. Any other error asks the
                    // caller to retry.
                    if (reader != null) finish(bytes.get() <= 0
                            ? "Préparation partielle · limite de données atteinte"
                            : "Préparation interrompue · réessayer");
                }
            });
            reader.setVolume(0f);
            reader.setPlayWhenReady(false);
            reader.setMediaItem(MediaItem.fromUri(sourceUrl), Math.max(0L, positionMs));
            deadline = SystemClock.elapsedRealtime() + 60_000L;
            reader.prepare();
            main.post(poll);
        } catch (RuntimeException error) {
            finish("Préparation indisponible · réessayer");
        }
    }

    private void poll() {
        if (reader == null) return;
        long duration = reader.getDuration();
        // Aims for 20 s or whatever is left of the film. For example, a duration of 5,400,000 ms
        // at position 5,390,000 gives a 10,000 ms target. At the very end the target is 0, and
        // only STATE_ENDED completes the run.
        long target = duration == C.TIME_UNSET ? TARGET_MS
                : Math.min(TARGET_MS, Math.max(0L, duration - reader.getCurrentPosition()));
        long buffered = reader.getTotalBufferedDuration();
        if ((target > 0L && buffered >= target) || reader.getPlaybackState() == Player.STATE_ENDED) {
            finish("Prêt à lire · début de lecture en cache");
            return;
        }
        if (SystemClock.elapsedRealtime() >= deadline) {
            // A partial result reports whole seconds, so 7,450 ms buffered shows as 7 s.
            finish(buffered > 0
                    ? "Préparation partielle · " + (buffered / 1_000L) + " s en réserve"
                    : "Délai dépassé · réessayer");
            return;
        }
        main.postDelayed(poll, 250L);
    }

    private void finish(String message) {
        // Reads the completion before cancel clears it, so each run reports at most once.
        Consumer<String> completion = result;
        cancel();
        if (completion != null) completion.accept(message);
    }

    public void cancel() {
        result = null;
        main.removeCallbacks(poll);
        // Clearing reader before release makes poll and the error listener treat the run as over,
        // including for errors raised during release.
        ExoPlayer active = reader;
        reader = null;
        if (active != null) active.release();
        if (playbackSeat != null) { playbackSeat.stop(); playbackSeat = null; }
        if (lease) { lease = false; VideoCache.releasePlayback(app); }
    }

    /**
     * Wraps one upstream source and refuses to open or read once the shared budget is spent. All
     * other calls pass straight through.
     */
    static final class LimitedSource implements DataSource {
        private final DataSource upstream;
        private final AtomicLong remaining;

        LimitedSource(DataSource upstream, AtomicLong remaining) {
            this.upstream = upstream;
            this.remaining = remaining;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            if (remaining.get() <= 0) throw new IOException("Préparation limitée");
            return upstream.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            // Reserves bytes with compare-and-set, retrying if another reader changed the budget,
            // then refunds whatever was not read. With 100 bytes left, a 4,096-byte request
            // reserves 100, and a 60-byte read refunds 40. A negative result such as end of input
            // refunds everything, and an exception refunds the whole reservation in finally.
            while (true) {
                long current = remaining.get();
                if (current <= 0) throw new IOException("Préparation limitée");
                int requested = (int) Math.min(length, current);
                if (!remaining.compareAndSet(current, current - requested)) continue;
                boolean success = false;
                try {
                    int read = upstream.read(buffer, offset, requested);
                    remaining.addAndGet(requested - Math.max(read, 0));
                    success = true;
                    return read;
                } finally {
                    if (!success) remaining.addAndGet(requested);
                }
            }
        }

        @Override public void addTransferListener(TransferListener listener) {
            upstream.addTransferListener(listener);
        }
        @Override public Uri getUri() { return upstream.getUri(); }
        @Override public void close() throws IOException { upstream.close(); }
        @Override public Map<String, List<String>> getResponseHeaders() {
            return upstream.getResponseHeaders();
        }
    }
}
