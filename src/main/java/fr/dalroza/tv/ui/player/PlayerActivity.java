/*
 * Plays one live channel, film or episode from the intent the portal, the series page or Antenne
 * put together (url, title, live, mediaId, mediaType, image, sourceScope, startFromBeginning and,
 * for episodes, seriesId, seriesTitle, seriesImage). The playback seat is asked first; once it
 * lets playback go (at once for a session without a presence token), the player is built the way
 * FilmPreparation builds its own: films and episodes read through the shared video cache, every
 * source guarded by the seat, the load control and the height ceiling coming from the connection
 * profile. Positions go to PlaybackStore while playing and a completion at the end, after which an
 * episode offers the next one with a countdown. Errors go through PlaybackRecoveryPolicy to an
 * automatic retry or the error panel. Generique, Antenne and Style read the fields below by
 * reflection, under these names.
 */
package fr.dalroza.tv.ui.player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SniffFailure;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.ui.SubtitleView;

import fr.dalroza.tv.Antenne;
import fr.dalroza.tv.App;
import fr.dalroza.tv.Foyer;
import fr.dalroza.tv.Generique;
import fr.dalroza.tv.R;
import fr.dalroza.tv.Style;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.data.repository.CatalogRefreshJob;
import fr.dalroza.tv.databinding.ActivityPlayerBinding;
import fr.dalroza.tv.databinding.Player35ControllerBinding;
import fr.dalroza.tv.diagnostics.Incidents;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TelevisionFocus;
import fr.dalroza.tv.ui.portal.SeriesDetailActivity;
import fr.dalroza.tv.utils.PlaybackRecoveryPolicy;
import fr.dalroza.tv.utils.PlaybackStore;
import fr.dalroza.tv.utils.SourceScope;
import fr.dalroza.tv.utils.VideoCache;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

/**
 * Most of the playback fields and the next-episode countdown state have no access modifier, so
 * classes in the same package can reach them; the rest are private and only this activity changes
 * them.
 */
public class PlayerActivity extends DisplayActivity {
    /**
     * Stays null until the seat first lets playback go; later starts reuse the same instance
     * through prepare() rather than building a new one.
     */
    ExoPlayer player;
    /**
     * All four are set in onCreate through text(), so they are never null: a missing extra gives
     * the empty string, and resumeScope can stay empty when nobody is signed in.
     */
    String mediaId, streamUrl, resumeScope, seriesId;
    /**
     * errorActive is true between showError and hideError, foreground between onResume and
     * onPause, and liveStream turns off the cache, the position restore, progress saving,
     * completion and the speed option.
     */
    boolean controlsLocked, errorActive, foreground, liveStream;
    /** Time (elapsedRealtime) the next episode starts at; 0 or less when no countdown runs. */
    long nextDeadline;
    /**
     * Set by failed() and never cleared, so networkChanged only trusts it while errorActive is
     * also true.
     */
    PlaybackRecoveryPolicy.Failure lastFailure;
    /**
     * Stays null for films, for live channels, for the last episode, and until loadEpisodes has
     * finished; every caller that uses it either checks it or goes through playEpisode, which
     * ignores null.
     */
    EpisodeEntity nextEpisode;
    /**
     * Starts empty and is replaced as a whole, on the main thread, by the playable episodes
     * loadEpisodes finds.
     */
    List<EpisodeEntity> episodeChoices = new ArrayList<>();
    ActivityPlayerBinding binding;

    private Player35ControllerBinding controls;
    private String title, mediaType, image, seriesTitle, seriesImage;
    private EpisodeEntity previousEpisode;
    private SessionManager session;
    private PlayerPreferences preferences;
    private ConnectionTuning tuning;
    private ConnectionLoadControl loadControl;
    private PlaybackNetwork network;
    private PlaybackSeat seat;
    /**
     * Counts the automatic retries; the stable runnable resets it after a long enough
     * uninterrupted run of playback, and a manual retry resets it too.
     */
    private final PlaybackRecoveryPolicy recovery = new PlaybackRecoveryPolicy();
    /**
     * Every timer in this screen is posted here, so release() can cancel all of them with one
     * removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the episode query; release() shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Each runnable is kept in a field because removeCallbacks only matches the very instance that
     * was posted; a fresh lambda would never be cancelled.
     */
    private final Runnable countdown = this::countdown;
    private final Runnable tick = this::tick;
    private final Runnable stable = recovery::reset;
    private final Runnable automaticRetry = this::startPlayback;
    private final Runnable hideSeekFeedback = () -> binding.tvSeekFeedback.setVisibility(View.GONE);
    /** Position to open at, from the store, the saved state or 0 for startFromBeginning. */
    private long startPosition;
    /**
     * Counts the seconds of actual playing, so that every tenth one saves progress.
     */
    private int ticks;
    /**
     * cacheLease is true only after a non-live player acquired the video cache, and release()
     * gives the cache back only then; released makes release() run once and stops late seat
     * callbacks.
     */
    private boolean cacheLease, released, fullscreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root view must be set before Style and TelevisionFocus run, since both work on the
        // inflated window.
        binding = ActivityPlayerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Style.player(this);
        TelevisionFocus.install(getWindow());
        // The controller layout lives inside the PlayerView, so its buttons are found through the
        // view rather than the activity binding.
        controls = Player35ControllerBinding.bind(
                binding.playerView.findViewById(R.id.playerControllerRoot));

        Intent intent = getIntent();
        streamUrl = text(intent.getStringExtra("url"));
        title = text(intent.getStringExtra("title"));
        liveStream = intent.getBooleanExtra("live", false);
        mediaId = text(intent.getStringExtra("mediaId"));
        mediaType = text(intent.getStringExtra("mediaType"));
        image = text(intent.getStringExtra("image"));
        seriesId = text(intent.getStringExtra("seriesId"));
        seriesTitle = text(intent.getStringExtra("seriesTitle"));
        seriesImage = text(intent.getStringExtra("seriesImage"));
        session = new SessionManager(this);
        // The scope keys every PlaybackStore read and write, so it has to be settled before the
        // start position is chosen below.
        resumeScope = text(intent.getStringExtra("sourceScope"));
        // Like the series page, a missing scope falls back to the signed-in source.
        if (resumeScope.isEmpty() && session.isLoggedIn())
            resumeScope = SourceScope.key(session.getServer(), session.getUser());

        // Order matters: live always opens at 0; a saved state (say 125000 ms after a rotation)
        // wins over the intent; startFromBeginning also wipes the stored record; otherwise the
        // stored position is used.
        if (liveStream) {
            startPosition = 0L;
        } else if (savedInstanceState != null) {
            startPosition = savedInstanceState.getLong("position", 0L);
        } else if (intent.getBooleanExtra("startFromBeginning", false)) {
            PlaybackStore.resetPlayback(this, resumeScope, mediaId, streamUrl);
            startPosition = 0L;
        } else {
            startPosition = PlaybackStore.position(this, resumeScope, mediaId, streamUrl);
        }

        preferences = new PlayerPreferences(this);
        network = new PlaybackNetwork(this, main, this::networkChanged);
        // The profile is chosen from the stored preference, whether this is the television build,
        // and whether the current network is metered.
        tuning = new ConnectionTuning(preferences.connectionProfile(
                getResources().getBoolean(R.bool.television_edition), network.metered()));
        // Runs before the episodes load, so the previous and next buttons start hidden and only
        // appear once loadEpisodes finds neighbours.
        bindControls();
        if (isEpisode()) loadEpisodes();
        // Raised here and lowered again in release(), so the catalog refresh knows a playback is
        // running.
        CatalogRefreshJob.playbackPriority(this, true);
        // The seat gets the session's presence token and the main handler; startPlayback needs
        // seat, tuning and preferences, so it comes last.
        seat = new PlaybackSeat(session.presenceToken(), main);
        startPlayback();
    }

    private static String text(String value) {
        // Turns a missing intent extra into the empty string, so the string fields never need null
        // checks.
        return value == null ? "" : value;
    }

    boolean isEpisode() {
        // Only the exact value "EPISODE" counts; an empty or lower-case type is treated as a film.
        return "EPISODE".equals(mediaType);
    }

    boolean isCurrentPlaybackSource() {
        // True only when a scope is known, a user is signed in, and the scope equals the key built
        // from that user's server and name.
        return !resumeScope.isEmpty() && session.isLoggedIn()
                && resumeScope.equals(SourceScope.key(session.getServer(), session.getUser()));
    }

    boolean controlsShowing() {
        return binding.playerView.isControllerFullyVisible();
    }

    /** Follows the portal's player33 orientation setting on phones. */
    @Override
    protected int phoneOrientation() {
        // With followRotation on (the default) the phone follows the sensor in any direction; off,
        // it stays in landscape, either way round.
        return playerSettings().getBoolean("followRotation", true)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    private SharedPreferences playerSettings() {
        // The same "player33" store also holds autoNext and episodeDelay, read by offerNext.
        return Foyer.storage(this, "player33", MODE_PRIVATE);
    }

    private void bindControls() {
        controls.tvIrisTitle.setText(title);
        // The overlay back button only shows with the error panel; showError and hideError switch
        // it.
        binding.btnPlayerBack.setVisibility(View.GONE);
        binding.btnPlayerBack.setOnClickListener(v -> finish());
        controls.btnIrisBack.setOnClickListener(v -> finish());
        controls.btnExit.setOnClickListener(v -> finish());
        binding.btnRetry.setOnClickListener(v -> retry());
        binding.btnCancelNext.setOnClickListener(v -> cancelNext());
        binding.nextEpisodePanel.setOnClickListener(v -> playEpisode(nextEpisode));
        binding.btnUnlockPlayer.setOnClickListener(v -> lock(false));
        controls.btnTracks.setOnClickListener(v -> chooseTrack(C.TRACK_TYPE_AUDIO));
        controls.btnSubtitleTracks.setOnClickListener(v -> chooseTrack(C.TRACK_TYPE_TEXT));
        controls.btnPlayerOptions.setOnClickListener(v -> showOptions());
        controls.btnIrisOptions.setOnClickListener(v -> showOptions());
        // A live channel has nothing to restart, so the button is hidden for it.
        controls.btnRestartPlayback.setVisibility(liveStream ? View.GONE : View.VISIBLE);
        controls.btnRestartPlayback.setOnClickListener(v -> {
            if (player == null) return;
            player.seekTo(0L);
            player.play();
        });
        controls.btnFullscreen.setOnClickListener(v -> toggleFullscreen());
        controls.playerExtraActions.setVisibility(View.GONE);
        // Tapping the expand button flips the extra actions between shown and hidden; they start
        // hidden.
        controls.btnExpandTools.setOnClickListener(v -> controls.playerExtraActions.setVisibility(
                controls.playerExtraActions.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE));
        controls.btnPreviousEpisode.setOnClickListener(v -> playEpisode(previousEpisode));
        controls.btnNextEpisode.setOnClickListener(v -> playEpisode(nextEpisode));
        // At this point previousEpisode and nextEpisode are still null, so this hides the episode
        // buttons until loadEpisodes fills them.
        showEpisodeNavigation();
        binding.playerView.setResizeMode(preferences.imageMode());
        preferences.applySubtitleStyle(binding.playerView.getSubtitleView());
        liftSubtitles();
        // A double tap on the left or right half of the video seeks back or forward, when on.
        GestureDetector taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent event) {
                if (!preferences.doubleTapSeeking()) return false;
                // The halves split at width / 2: on a 1920-pixel view a tap at x = 960 or more
                // seeks forward, below it back.
                seekBy(event.getX() >= binding.playerView.getWidth() / 2f);
                return true;
            }
        });
        // The detector's result is returned, so touches it does not consume still reach the view's
        // own handling.
        binding.playerView.setOnTouchListener((view, event) -> taps.onTouchEvent(event));
    }

    /** Each lift step raises the subtitles by another default bottom padding. */
    private void liftSubtitles() {
        // The fraction is the default times (1 + lift), so lift 0 keeps the default and lift 2
        // triples it; the view may be absent, hence the check.
        SubtitleView subtitles = binding.playerView.getSubtitleView();
        if (subtitles != null) subtitles.setBottomPaddingFraction(
                SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION * (1 + preferences.subtitleLift()));
    }

    /** Reads the series' episodes off the main thread, for previous/next and the countdown. */
    private void loadEpisodes() {
        // Strips the eight-character "episode:" prefix that playEpisode adds, so "episode:42" is
        // looked up as "42"; an id without the prefix is used as it is.
        String episodeId = mediaId.startsWith("episode:") ? mediaId.substring(8) : mediaId;
        io.execute(() -> {
            List<EpisodeEntity> episodes;
            try {
                episodes = App.getInstance().getDatabase().catalogDao()
                        .getEpisodesBySeries(seriesId);
            } catch (RuntimeException error) {
                return;
            }
            EpisodeNavigation.Neighbours neighbours =
                    EpisodeNavigation.find(episodes, seriesId, episodeId);
            List<EpisodeEntity> choices =
                    EpisodeNavigation.playableEpisodes(episodes, seriesId);
            // Results are handed to the main thread, and dropped when the activity was destroyed
            // while the query ran.
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                episodeChoices = choices;
                previousEpisode = neighbours.previous;
                nextEpisode = neighbours.next;
                showEpisodeNavigation();
            });
        });
    }

    private void showEpisodeNavigation() {
        controls.btnPreviousEpisode.setVisibility(previousEpisode != null ? View.VISIBLE : View.GONE);
        controls.btnNextEpisode.setVisibility(nextEpisode != null ? View.VISIBLE : View.GONE);
        controls.episodeNavigationActions.setVisibility(
                previousEpisode != null || nextEpisode != null ? View.VISIBLE : View.GONE);
    }

    /** Asks the seat first; the player is built, or prepared again, once playback may go. */
    private void startPlayback() {
        // Used for the first start, the automatic retry and a manual retry: preparePlayer runs
        // when the seat lets playback go, and a refusal stops any player and goes through failed()
        // like a playback error.
        seat.start(this::preparePlayer, failure -> {
            if (player != null) player.stop();
            failed(failure);
        });
    }

    private void preparePlayer() {
        // The seat can answer after release(), and building a player then would leak it.
        if (released) return;
        hideError();
        // The first call builds the player; later calls, after a stop or an error, prepare the
        // same one again.
        if (player == null) buildPlayer();
        else player.prepare();
        player.play();
    }

    private void buildPlayer() {
        DataSource.Factory upstream = new DefaultDataSource.Factory(this);
        DataSource.Factory source = upstream;
        // Live streams skip the cache and keep cacheLease false, so release() leaves the cache
        // alone for them.
        if (!liveStream) {
            source = VideoCache.mediaSource(VideoCache.acquire(this), upstream, false);
            cacheLease = true;
        }
        // The hotspot flag is read from the profile now; chooseProfile changes it later through
        // setHotspot.
        loadControl = new ConnectionLoadControl(liveStream,
                tuning.profile() == ConnectionTuning.Profile.HOTSPOT);
        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        seat.guard(source), new SampledExtractors()))
                .build();
        // Stored track choices are applied first, then applyTrackLimits adds the quality and
        // height ceiling before the first prepare.
        player.setTrackSelectionParameters(preferences.applyTo(player.getTrackSelectionParameters()));
        applyTrackLimits();
        player.setPlaybackSpeed(preferences.playbackSpeed(liveStream));
        player.setVolume(preferences.volume());
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) { stateChanged(state); }
            @Override public void onIsPlayingChanged(boolean playing) {
                // Removing the pending reset on every change means only an uninterrupted playing
                // stretch of STABLE_PLAYBACK_MS resets the retry counter.
                main.removeCallbacks(stable);
                if (playing) {
                    tuning.playing(SystemClock.elapsedRealtime());
                    main.postDelayed(stable, PlaybackRecoveryPolicy.STABLE_PLAYBACK_MS);
                } else {
                    // Pausing, buffering, stopping or ending all save the position, so a pause
                    // before leaving is never lost.
                    saveProgress();
                }
            }
            @Override public void onPlayerError(PlaybackException error) { playerError(error); }
            // A user seek's buffering is no stall: whatever seeks, it reports an interruption.
            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                    Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) tuning.interrupt();
            }
            @Override public void onTracksChanged(Tracks tracks) {
                // restoreTextRole returns the same instance when it has nothing to change, so the
                // identity check sets the parameters again only when they differ.
                TrackSelectionParameters current = player.getTrackSelectionParameters();
                TrackSelectionParameters restored = preferences.restoreTextRole(current, tracks);
                if (restored != current) player.setTrackSelectionParameters(restored);
                showQuality();
            }
            @Override public void onVideoSizeChanged(androidx.media3.common.VideoSize size) {
                showQuality();
            }
        });
        // The view gets the seek step from the preferences, so a changed step applies at once.
        binding.playerView.setPlayer(new ForwardingPlayer(player) {
            @Override public long getSeekBackIncrement() { return preferences.seekSeconds(false) * 1000L; }
            @Override public long getSeekForwardIncrement() { return preferences.seekSeconds(true) * 1000L; }
            @Override public void seekBack() { seekBy(false); }
            @Override public void seekForward() { seekBy(true); }
        });
        // The start position is clamped at 0, so a negative stored value still opens at the start.
        player.setMediaItem(MediaItem.fromUri(streamUrl), Math.max(0L, startPosition));
        player.prepare();
        Generique.start(this);
        // Removed before posting so the tick never runs in two chains.
        main.removeCallbacks(tick);
        main.postDelayed(tick, 1_000L);
    }

    private void stateChanged(int state) {
        long now = SystemClock.elapsedRealtime();
        if (state == Player.STATE_READY) {
            // READY after an automatic retry takes the error panel down.
            hideError();
        } else if (state == Player.STATE_BUFFERING) {
            // tuning.buffering weighs the current height, the chosen quality and the offered
            // resolutions; only when it returns true are the limits applied again.
            if (tuning.buffering(now, player.getVideoSize().height, preferences.qualityHeight(),
                    PlayerVideoOptions.resolutions(player.getCurrentTracks()))) applyTrackLimits();
        } else if (state == Player.STATE_ENDED) {
            ended();
        }
    }

    /** Every second while the activity lives: quality climbs back, and progress is saved. */
    private void tick() {
        // The tick is only posted after buildPlayer, and it reposts itself until release() cancels
        // it.
        if (player == null) return;
        if (player.isPlaying()) {
            if (tuning.recover(SystemClock.elapsedRealtime(),
                    PlayerVideoOptions.resolutions(player.getCurrentTracks()))) applyTrackLimits();
            // Saves on the 10th, 20th, 30th playing tick, about every ten seconds of playback;
            // paused ticks do not count.
            if (++ticks % 10 == 0) saveProgress();
        }
        main.postDelayed(tick, 1_000L);
    }

    private void applyTrackLimits() {
        if (player == null) return;
        // The width is capped at 4096 and the height at whatever tuning.ceiling derives from the
        // chosen quality height, where 0 means automatic.
        player.setTrackSelectionParameters(preferences.applyQuality(
                player.getTrackSelectionParameters()).buildUpon()
                .setMaxVideoSize(4096, tuning.ceiling(preferences.qualityHeight())).build());
        showQuality();
    }

    private void showQuality() {
        // Shows, for example, "720p · " followed by the profile label, or just the label while no
        // video size is known.
        int height = player == null ? 0 : player.getVideoSize().height;
        String profile = tuning.profile().label;
        controls.videoQualityStatus.setText(height > 0 ? height + "p · " + profile : profile);
    }

    private void saveProgress() {
        // After STATE_ENDED nothing is written, so a pause at the end cannot overwrite the
        // completion ended() stored.
        if (player == null || liveStream || player.getPlaybackState() == Player.STATE_ENDED) return;
        long position = player.getCurrentPosition();
        // getDuration is negative while the duration is unknown, so it is clamped to 0 before
        // storing.
        long duration = Math.max(0L, player.getDuration());
        PlaybackStore.remember(this, resumeScope, mediaId, streamUrl, position, duration);
        // The series id is passed only for episodes; films and live get null.
        PlaybackStore.note(this, resumeScope, mediaId, mediaType, title, image, position, duration,
                isEpisode() ? seriesId : null);
    }

    private void ended() {
        // Live channels never complete, so nothing is marked and no next episode is offered.
        if (liveStream) return;
        long duration = Math.max(0L, player.getDuration());
        if (isEpisode()) {
            PlaybackStore.completeEpisode(this, resumeScope, mediaId, streamUrl, seriesId, title,
                    image, duration);
            offerNext();
        } else {
            PlaybackStore.complete(this, resumeScope, mediaId, streamUrl);
        }
    }

    /** Shows the next episode, counting down to it when the portal's autoNext is on. */
    private void offerNext() {
        // With no next episode the playback simply stays at its end.
        if (nextEpisode == null) return;
        Antenne.next(this);
        SharedPreferences settings = playerSettings();
        binding.nextEpisodePanel.setVisibility(View.VISIBLE);
        binding.nextEpisodePanel.requestFocus();
        if (settings.getBoolean("autoNext", true)) {
            nextDeadline = SystemClock.elapsedRealtime()
                    + settings.getInt("episodeDelay", 10) * 1_000L;
            countdown();
        } else {
            // A zero deadline keeps countdown() idle; the panel only shows the title and waits for
            // a click.
            nextDeadline = 0L;
            binding.tvNextCountdown.setText(getString(R.string.player30_next_episode) + " · "
                    + episodeTitle(nextEpisode));
        }
    }

    private void countdown() {
        // A cancelled or absent countdown makes a pending post do nothing.
        if (nextDeadline <= 0L) return;
        long left = nextDeadline - SystemClock.elapsedRealtime();
        // At the deadline the next episode starts and no further post is made.
        if (left <= 0L) {
            playEpisode(nextEpisode);
            return;
        }
        binding.tvNextCountdown.setText(getString(R.string.player30_next_episode) + " · "
                + episodeTitle(nextEpisode) + " dans " + ((left + 999L) / 1_000L) + " s");
        // Reposts every 500 ms, or exactly at the deadline when less than that is left.
        main.postDelayed(countdown, Math.min(left, 500L));
    }

    private void cancelNext() {
        // Zeroing the deadline and removing the post together make sure no countdown step can
        // still fire.
        nextDeadline = 0L;
        main.removeCallbacks(countdown);
        binding.nextEpisodePanel.setVisibility(View.GONE);
    }

    private String episodeTitle(EpisodeEntity episode) {
        return SeriesDetailActivity.playbackTitle(seriesTitle, episode.season, episode.number,
                episode.title);
    }

    /** Opens the episode in a new player, as the series page would, and leaves this one. */
    private void playEpisode(EpisodeEntity episode) {
        // Null covers buttons pressed before the neighbours load; the finishing check stops a
        // second launch when the countdown and a click both arrive.
        if (episode == null || isFinishing()) return;
        cancelNext();
        // Saves this item's position before leaving; after the end, saveProgress returns early and
        // the completion stays.
        saveProgress();
        // The new player gets the same scope and series data, and the series image stands in as
        // the episode image.
        startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("url", episode.streamUrl)
                .putExtra("title", episodeTitle(episode))
                .putExtra("live", false)
                .putExtra("mediaId", "episode:" + episode.id)
                .putExtra("mediaType", "EPISODE")
                .putExtra("image", seriesImage)
                .putExtra("sourceScope", resumeScope)
                .putExtra("seriesId", seriesId)
                .putExtra("seriesTitle", seriesTitle)
                .putExtra("seriesImage", seriesImage));
        // Finishing keeps a single player screen on the back stack.
        finish();
    }

    private void playerError(PlaybackException error) {
        Incidents.playbackError(error.errorCode, error);
        int status = 0;
        boolean leaseLost = false;
        // The whole cause chain is walked: the deepest HTTP status wins, and a lost lease anywhere
        // in it overrides the classification.
        for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException)
                status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            if (cause instanceof PlaybackSeat.LeaseLost) leaseLost = true;
        }
        // status stays 0 when no HTTP response code is in the chain.
        failed(leaseLost ? PlaybackRecoveryPolicy.Failure.PLAYBACK_CHECK
                : PlaybackRecoveryPolicy.classify(error.errorCode, status, network.offline()));
    }

    private void failed(PlaybackRecoveryPolicy.Failure failure) {
        lastFailure = failure;
        // Pending stable and retry posts are removed so a failure during a wait neither leaves two
        // retries queued nor resets the counter.
        tuning.interrupt();
        main.removeCallbacks(stable);
        main.removeCallbacks(automaticRetry);
        // The delay is read before the attempt is taken, and the message shows attempts() out of
        // MAX_AUTOMATIC_RETRIES.
        long delay = recovery.nextDelay(failure);
        boolean automatic = recovery.takeAutomaticAttempt(failure);
        showError(failure, automatic ? "Nouvelle tentative automatique ("
                + recovery.attempts() + "/" + PlaybackRecoveryPolicy.MAX_AUTOMATIC_RETRIES + ")…"
                : "");
        // Without an automatic attempt, the panel waits for the user and Antenne is told of the
        // failure.
        if (automatic) main.postDelayed(automaticRetry, delay);
        else Antenne.failure(this);
    }

    private void showError(PlaybackRecoveryPolicy.Failure failure, String recoveryInfo) {
        errorActive = true;
        binding.tvPlayerError.setText(failure.message);
        binding.tvRecoveryInfo.setText(recoveryInfo);
        binding.tvRecoveryInfo.setVisibility(recoveryInfo.isEmpty() ? View.GONE : View.VISIBLE);
        binding.playerErrorPanel.setVisibility(View.VISIBLE);
        binding.btnPlayerBack.setVisibility(View.VISIBLE);
        // Focus goes to the retry button so a remote can act on the error at once.
        binding.btnRetry.requestFocus();
    }

    private void hideError() {
        errorActive = false;
        binding.playerErrorPanel.setVisibility(View.GONE);
        binding.btnPlayerBack.setVisibility(View.GONE);
    }

    private void retry() {
        // A manual retry cancels the scheduled one and clears the counter, so automatic attempts
        // start over.
        main.removeCallbacks(automaticRetry);
        recovery.reset();
        hideError();
        startPlayback();
    }

    /** A network coming back ends a wait on a network failure at once. */
    private void networkChanged() {
        // Only an error panel left by a NETWORK failure reacts, and only once the device is back
        // online.
        if (errorActive && lastFailure == PlaybackRecoveryPolicy.Failure.NETWORK
                && !network.offline()) retry();
    }

    private void seekBy(boolean forward) {
        if (player == null) return;
        int seconds = preferences.seekSeconds(forward);
        // The offset is signed milliseconds: a 10-second step back gives -10000, handed to
        // PlayerTools.seekPosition with the current position and duration.
        player.seekTo(PlayerTools.seekPosition(player.getCurrentPosition(), player.getDuration(),
                (forward ? 1_000L : -1_000L) * seconds));
        binding.tvSeekFeedback.setText((forward ? "+ " : "− ") + seconds + " s");
        binding.tvSeekFeedback.setVisibility(View.VISIBLE);
        // Removing before posting restarts the 800 ms timer, so repeated seeks keep the feedback
        // visible.
        main.removeCallbacks(hideSeekFeedback);
        main.postDelayed(hideSeekFeedback, 800L);
    }

    private void lock(boolean locked) {
        controlsLocked = locked;
        // The controller is hidden before being disabled; the touch lock overlay then catches
        // touches, and focus goes to the unlock button.
        if (locked) binding.playerView.hideController();
        binding.playerView.setUseController(!locked);
        binding.playerTouchLock.setVisibility(locked ? View.VISIBLE : View.GONE);
        if (locked) binding.btnUnlockPlayer.requestFocus();
    }

    private void toggleFullscreen() {
        fullscreen = !fullscreen;
        // Leaving fullscreen goes back to phoneOrientation, so the followRotation setting is
        // honoured again.
        setRequestedOrientation(fullscreen
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : phoneOrientation());
        getWindow().getDecorView().setSystemUiVisibility(fullscreen
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void sheet(String heading, String[] labels, int selected, IntConsumer picked) {
        // The sheet reports the chosen row index, which picked receives as is.
        new PlayerOptionsSheet(this, heading, null, labels, selected,
                (dialog, which) -> picked.accept(which), preferences.irisStyle()).show();
    }

    /** Audio or subtitle tracks of the current item; subtitles can also be turned off. */
    private void chooseTrack(int type) {
        // Three parallel lists share indexes: the label shown, its track group and the track index
        // inside that group.
        if (player == null) return;
        List<String> labels = new ArrayList<>();
        List<Tracks.Group> groups = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        int selected = -1;
        // For subtitles, row 0 is "Désactivés" with a null group and index -1; it is preselected
        // when the text type is disabled.
        if (type == C.TRACK_TYPE_TEXT) {
            labels.add("Désactivés");
            groups.add(null);
            indexes.add(-1);
            if (player.getTrackSelectionParameters().disabledTrackTypes.contains(type)) selected = 0;
        }
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int index = 0; index < group.length; index++) {
                // Unsupported tracks get no row, so the sheet only offers tracks the player can
                // play.
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                if (group.isTrackSelected(index)) selected = labels.size();
                labels.add(format.label != null ? format.label : format.language != null
                        ? format.language : "Piste " + (labels.size() + 1));
                groups.add(group);
                indexes.add(index);
            }
        }
        // An empty list, or only the off row, means no track to choose.
        if (groups.isEmpty() || groups.size() == 1 && groups.get(0) == null) {
            Toast.makeText(this, "Aucune piste disponible", Toast.LENGTH_SHORT).show();
            return;
        }
        sheet(type == C.TRACK_TYPE_AUDIO ? "Langue audio" : "Sous-titres",
                labels.toArray(new String[0]), selected, which -> {
                    Tracks.Group group = groups.get(which);
                    TrackSelectionParameters.Builder builder =
                            player.getTrackSelectionParameters().buildUpon();
                    // The null group is the off row: the type is disabled and remembered as
                    // disabled; otherwise the type is enabled and the chosen track overrides it.
                    if (group == null) {
                        builder.setTrackTypeDisabled(type, true);
                        preferences.rememberTrack(type, null, true);
                    } else {
                        builder.setTrackTypeDisabled(type, false).setOverrideForType(
                                new TrackSelectionOverride(group.getMediaTrackGroup(),
                                        indexes.get(which)));
                        preferences.rememberTrack(type, group.getTrackFormat(indexes.get(which)),
                                false);
                    }
                    player.setTrackSelectionParameters(builder.build());
                });
    }

    private void showOptions() {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Labels and actions are parallel lists, so the row index picked in the sheet runs the
        // matching action.
        if (!liveStream) {
            labels.add("Vitesse · " + speed(preferences.playbackSpeed(false)));
            actions.add(this::chooseSpeed);
        }
        int height = preferences.qualityHeight();
        labels.add("Qualité · " + (height > 0 ? height + "p" : "automatique"));
        actions.add(this::chooseQuality);
        labels.add("Réseau · " + tuning.profile().label);
        actions.add(this::chooseProfile);
        // Image mode switches between 4 and 0; the label calls 4 filling the screen and anything
        // else the whole picture.
        labels.add("Image · " + (preferences.imageMode() == 4 ? "remplir l’écran" : "entière"));
        actions.add(() -> {
            preferences.rememberImageMode(preferences.imageMode() == 4 ? 0 : 4);
            binding.playerView.setResizeMode(preferences.imageMode());
        });
        labels.add("Volume · " + (preferences.muted() ? "muet" : preferences.volumePercent() + " %"));
        actions.add(this::chooseVolume);
        labels.add("Style des sous-titres");
        actions.add(this::chooseSubtitleStyle);
        labels.add("Hauteur des sous-titres · "
                + new String[]{"normale", "relevée", "haute"}[preferences.subtitleLift()]);
        actions.add(() -> {
            preferences.rememberSubtitleLift((preferences.subtitleLift() + 1) % 3);
            liftSubtitles();
        });
        labels.add("Pas d’avance et de retour · " + preferences.seekSeconds(true) + " s");
        actions.add(this::chooseSeekStep);
        labels.add("Double appui pour avancer · " + (preferences.doubleTapSeeking() ? "activé" : "désactivé"));
        actions.add(() -> preferences.rememberDoubleTapSeeking(!preferences.doubleTapSeeking()));
        labels.add("Style Iris · " + (preferences.irisStyle() ? "activé" : "désactivé"));
        actions.add(() -> preferences.rememberIrisStyle(!preferences.irisStyle()));
        labels.add("Verrouiller l’écran");
        actions.add(() -> lock(true));
        // Generique.options gets the lists before they become the sheet's array, so the sheet
        // shows them as they are after that call.
        Generique.options(this, labels, actions);
        sheet("Options de lecture", labels.toArray(new String[0]), -1,
                which -> actions.get(which).run());
    }

    private void chooseSpeed() {
        float[] speeds = {.5f, .75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
        String[] labels = new String[speeds.length];
        // Stays -1, with no row preselected, when the stored speed is none of the listed ones.
        int selected = -1;
        for (int i = 0; i < speeds.length; i++) {
            labels[i] = speed(speeds[i]);
            if (speeds[i] == preferences.playbackSpeed(false)) selected = i;
        }
        sheet("Vitesse", labels, selected, which -> {
            preferences.rememberPlaybackSpeed(speeds[which]);
            if (player != null) player.setPlaybackSpeed(speeds[which]);
        });
    }

    /** 1 gives "1×" and 1.25 gives "1,25×". */
    private static String speed(float value) {
        // Whole values drop the decimals and others use a comma: 0.5 gives "0,5×".
        return (value == (int) value ? String.valueOf((int) value)
                : String.valueOf(value).replace('.', ',')) + "×";
    }

    private void chooseQuality() {
        List<Integer> heights = new ArrayList<>();
        // Row 0 is "Automatique", stored as height 0; the rest are the resolutions the current
        // tracks offer.
        heights.add(0);
        heights.addAll(PlayerVideoOptions.resolutions(
                player == null ? null : player.getCurrentTracks()));
        String[] labels = new String[heights.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = heights.get(i) == 0 ? "Automatique" : heights.get(i) + "p";
        // indexOf gives -1 when the stored height is not offered by the current stream, so nothing
        // is preselected.
        sheet("Qualité", labels, heights.indexOf(preferences.qualityHeight()), which -> {
            preferences.rememberQualityHeight(heights.get(which));
            applyTrackLimits();
        });
    }

    private void chooseProfile() {
        ConnectionTuning.Profile[] profiles = ConnectionTuning.Profile.values();
        String[] labels = new String[profiles.length];
        for (int i = 0; i < profiles.length; i++) labels[i] = profiles[i].label;
        // Labels follow enum order, so the current profile's ordinal is its row.
        sheet("Réseau", labels, tuning.profile().ordinal(), which -> {
            preferences.rememberProfile(profiles[which]);
            // The choice is stored, handed to tuning, passed to the load control when the player
            // exists, and the new ceiling applied at once.
            tuning.select(profiles[which]);
            if (loadControl != null)
                loadControl.setHotspot(profiles[which] == ConnectionTuning.Profile.HOTSPOT);
            applyTrackLimits();
        });
    }

    private void chooseVolume() {
        int[] levels = {25, 50, 75, 100};
        String[] labels = {"25 %", "50 %", "75 %", "100 %", "Muet"};
        // Muted preselects the last row; otherwise the row whose level equals the stored percent,
        // or none.
        int selected = preferences.muted() ? 4 : -1;
        for (int i = 0; i < levels.length && selected < 0; i++)
            if (levels[i] == preferences.volumePercent()) selected = i;
        sheet("Volume", labels, selected, which -> {
            if (which == 4) preferences.rememberMuted(true);
            else preferences.rememberVolume(levels[which]);
            // The player takes preferences.volume(), whatever the stored level and mute state
            // give.
            if (player != null) player.setVolume(preferences.volume());
        });
    }

    /** Each entry steps its setting to the next value. */
    private void chooseSubtitleStyle() {
        String[] sizes = {"petite", "moyenne", "grande"};
        String[] backgrounds = {"aucun", "transparent", "noir"};
        sheet("Style des sous-titres", new String[]{
                "Taille · " + sizes[preferences.subtitleSize()],
                "Fond · " + backgrounds[preferences.subtitleBackground()],
                "Texte · " + (preferences.subtitleContrast() == 1 ? "jaune" : "blanc")}, -1, which -> {
            // Size and background step through 0, 1, 2 and wrap; contrast flips between 0 and 1,
            // and 1 shows yellow.
            if (which == 0) preferences.rememberSubtitleSize((preferences.subtitleSize() + 1) % 3);
            else if (which == 1)
                preferences.rememberSubtitleBackground((preferences.subtitleBackground() + 1) % 3);
            else preferences.rememberSubtitleContrast(1 - preferences.subtitleContrast());
            // The style is applied to the subtitle view at once, so the next sheet shows and uses
            // the new value.
            preferences.applySubtitleStyle(binding.playerView.getSubtitleView());
        });
    }

    private void chooseSeekStep() {
        // One step is stored for both directions, and the preselected row comes from the forward
        // step.
        int[] steps = {5, 10, 15, 30, 60};
        String[] labels = new String[steps.length];
        int selected = -1;
        for (int i = 0; i < steps.length; i++) {
            labels[i] = steps[i] + " secondes";
            if (steps[i] == preferences.seekSeconds(true)) selected = i;
        }
        sheet("Pas d’avance et de retour", labels, selected, which -> {
            preferences.rememberSeekSeconds(true, steps[which]);
            preferences.rememberSeekSeconds(false, steps[which]);
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Generique sees every key first; when it returns true the key goes no further.
        return Generique.key(this, event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onPause() {
        foreground = false;
        // Progress is saved on every pause of the screen, before onStop pauses the player.
        saveProgress();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pausing in onStop also fires onIsPlayingChanged, which saves again.
        if (player != null) player.pause();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this "position" back before looking at the store.
        if (player != null) outState.putLong("position", player.getCurrentPosition());
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    /** Runs once: everything the screen took for playback is given back. */
    private void release() {
        // Order matters: progress is saved while the player still exists, timers are cancelled
        // before anything is torn down, and the view lets go of the player before it is released.
        if (released) return;
        released = true;
        saveProgress();
        main.removeCallbacksAndMessages(null);
        // The episode query may still be running; its result is dropped by the isDestroyed check.
        io.shutdownNow();
        Generique.stop(this);
        network.close();
        seat.stop();
        if (player != null) {
            binding.playerView.setPlayer(null);
            player.release();
        }
        if (cacheLease) VideoCache.releasePlayback(this);
        CatalogRefreshJob.playbackPriority(this, false);
    }

    /**
     * Wraps the default extractors so that each sample they write reaches Generique.sample with
     * the SampleQueue it is written to. In media3 1.9 the progressive period hands extractors a
     * ControlledTrackOutput holding that queue in its field sampleQueue.
     */
    private static final class SampledExtractors implements ExtractorsFactory {
        private final DefaultExtractorsFactory base = new DefaultExtractorsFactory();

        /**
         * Every extractor the default factory creates is wrapped, for both kinds of request.
         */
        @Override public Extractor[] createExtractors() { return wrap(base.createExtractors()); }
        @Override public Extractor[] createExtractors(Uri uri,
                                                      Map<String, List<String>> headers) {
            return wrap(base.createExtractors(uri, headers));
        }
        /**
         * Configuration is passed to the wrapped factory but returns the wrapper, so chained calls
         * keep the sample hook.
         */
        @Override public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean on) {
            base.experimentalSetTextTrackTranscodingEnabled(on);
            return this;
        }
        @Override public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
            base.setSubtitleParserFactory(factory);
            return this;
        }
        @Override public ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(
                int codecs) {
            base.experimentalSetCodecsToParseWithinGopSampleDependencies(codecs);
            return this;
        }

        private static Extractor[] wrap(Extractor[] extractors) {
            // Replaces each entry in place and returns the same array.
            for (int i = 0; i < extractors.length; i++)
                extractors[i] = new SampledExtractor(extractors[i]);
            return extractors;
        }

        /**
         * Reads the private sampleQueue field of the track output; when it is missing or
         * unreadable, the output itself is returned, so each track still gets its own key.
         */
        static Object sampleQueue(TrackOutput output) {
            try {
                Field field = output.getClass().getDeclaredField("sampleQueue");
                field.setAccessible(true);
                return field.get(output);
            } catch (ReflectiveOperationException | RuntimeException error) {
                return output;
            }
        }
    }

    private static final class SampledExtractor implements Extractor {
        /**
         * Every call goes straight to this extractor; only init is changed.
         */
        private final Extractor inner;

        SampledExtractor(Extractor inner) {
            this.inner = inner;
        }

        @Override public boolean sniff(ExtractorInput input) throws IOException {
            return inner.sniff(input);
        }
        @Override public List<SniffFailure> getSniffFailureDetails() {
            return inner.getSniffFailureDetails();
        }
        @Override public void init(ExtractorOutput output) {
            inner.init(new ForwardingExtractorOutput(output) {
                // The queue is looked up once per track, when the track is created, not on every
                // sample.
                @Override public TrackOutput track(int id, int type) {
                    TrackOutput track = super.track(id, type);
                    Object queue = SampledExtractors.sampleQueue(track);
                    return new ForwardingTrackOutput(track) {
                        @Override public void sampleMetadata(long timeUs, int flags, int size,
                                                             int offset, CryptoData cryptoData) {
                            // Generique sees each sample's time and size before it is committed to
                            // the track.
                            Generique.sample(queue, timeUs, size);
                            super.sampleMetadata(timeUs, flags, size, offset, cryptoData);
                        }
                    };
                }
            });
        }
        @Override public int read(ExtractorInput input, PositionHolder seekPosition)
                throws IOException {
            return inner.read(input, seekPosition);
        }
        @Override public void seek(long position, long timeUs) { inner.seek(position, timeUs); }
        @Override public void release() { inner.release(); }
        /**
         * The wrapped extractor's implementation is returned, so callers see the real extractor
         * and not this wrapper.
         */
        @Override public Extractor getUnderlyingImplementation() {
            return inner.getUnderlyingImplementation();
        }
    }
}
