package fr.dalroza.tv.ui.player;

import static fr.dalroza.tv.Screens.byLabel;
import static fr.dalroza.tv.Screens.choose;
import static fr.dalroza.tv.Screens.click;
import static fr.dalroza.tv.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.RecyclerView;

import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.ui.portal.SeriesDetailActivity;
import fr.dalroza.tv.utils.PlaybackRecoveryPolicy;
import fr.dalroza.tv.utils.PlaybackStore;
import fr.dalroza.tv.utils.SourceScope;
import fr.dalroza.tv.utils.VideoCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The player against the provider and playback seat stand-ins (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String SERVER = "http://127.0.0.1:8089";
    private static final String SCOPE = SourceScope.key(SERVER, "alice");
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * VideoCache keeps one cache per process, built in the files of the test that first used it;
     * each test here is a new install, so it starts without one.
     */
    @Before
    public void newInstall() throws Exception {
        Field cache = VideoCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /** Screens are closed, so the player gives back what it holds (refresh priority, cache). */
    @After
    public void close() {
        for (ActivityController<?> screen : screens)
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Saves the session as the sign-in does; presence null is a session without a token. */
    private static void signIn(String presence) {
        new SessionManager(RuntimeEnvironment.getApplication())
                .saveSession(SERVER, "alice", "alice-pass", presence, null, false);
    }

    /** The intent PortalActivity.play builds for a film card. */
    private static Intent film(String id, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("url", SERVER + "/movie/alice/alice-pass/" + id + ".wav")
                .putExtra("title", title).putExtra("live", false)
                .putExtra("mediaId", "movie:" + id).putExtra("mediaType", "MOVIE")
                .putExtra("image", SERVER + "/images/poster/" + id + ".png")
                .putExtra("sourceScope", SCOPE).putExtra("startFromBeginning", false);
    }

    /** Advances the main looper (and the clock the player runs on) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static boolean ended(PlayerActivity activity) {
        return activity.player != null && activity.player.getPlaybackState() == Player.STATE_ENDED;
    }

    @Test
    public void filmPlaysToItsEndAndItsCardShowsCompleted() throws Exception {
        signIn(null);
        Context context = RuntimeEnvironment.getApplication();
        PlayerActivity activity = open(PlayerActivity.class, film("201", "Le Dernier Convoi"));
        await(() -> ended(activity));
        assertTrue(activity.player.getCurrentPosition() >= 4_900L);
        assertTrue(PlaybackStore.completedAt(context, SCOPE, "movie:201") > 0L);
        // Leaving the ended film keeps it completed.
        close();
        assertTrue(PlaybackStore.completedAt(context, SCOPE, "movie:201") > 0L);
    }

    @Test
    public void filmResumesWhereItStopped() throws Exception {
        signIn(null);
        // 212 lasts 45 s at the stand-in; the store keeps positions from 30 s on.
        PlayerActivity playing = open(PlayerActivity.class, film("212", "Mariage à l'Essai"));
        // Played a little first, so the seek's buffering follows playback.
        await(() -> playing.player != null && playing.player.getDuration() > 35_000L
                && playing.player.getCurrentPosition() > 0L);
        playing.player.seekTo(35_000L);
        await(() -> playing.player.getCurrentPosition() >= 35_000L);
        assertEquals(0, tuning(playing).stalls()); // a seek's buffering is no stall
        close();

        PlayerActivity resumed = open(PlayerActivity.class, film("212", "Mariage à l'Essai"));
        await(() -> resumed.player != null && resumed.player.getDuration() > 35_000L);
        assertTrue(resumed.player.getCurrentPosition() >= 34_000L);
    }

    /** The options sheet's double tap, subtitle height and Iris entries, each applied at once. */
    @Test
    public void optionsSheetSwitchesDoubleTapSubtitleHeightAndIris() throws Exception {
        signIn(null);
        PlayerActivity activity = open(PlayerActivity.class, film("212", "Mariage à l'Essai"));
        await(() -> activity.player != null && activity.player.getDuration() > 35_000L);
        View video = activity.binding.playerView;
        TextView feedback = activity.binding.tvSeekFeedback;
        doubleTap(video, video.getWidth() * 0.9f);
        assertEquals("+ 10 s", feedback.getText().toString());
        assertTrue(activity.player.getCurrentPosition() >= 10_000L);
        await(() -> !shown(feedback));

        activity.findViewById(R.id.btnPlayerOptions).performClick();
        choose("Double appui pour avancer · activé");
        doubleTap(video, video.getWidth() * 0.1f);
        assertFalse(shown(feedback));

        activity.findViewById(R.id.btnPlayerOptions).performClick();
        choose("Hauteur des sous-titres · normale");
        Field lift = SubtitleView.class.getDeclaredField("bottomPaddingFraction");
        lift.setAccessible(true);
        assertEquals(2 * SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION,
                (float) lift.get(activity.binding.playerView.getSubtitleView()), 1e-6f);

        activity.findViewById(R.id.btnPlayerOptions).performClick();
        choose("Style Iris · activé");
        activity.findViewById(R.id.btnPlayerOptions).performClick();
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(activity.getColor(R.color.surface_dark), ((GradientDrawable)
                ((View) list.getParent()).getBackground()).getColor().getDefaultColor());
    }

    /** Two taps at x, a third of the way down (clear of the controls), as a finger makes them. */
    private static void doubleTap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        for (long down : new long[]{now, now + 120L}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, view.getHeight() / 3f, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60L, MotionEvent.ACTION_UP, x, view.getHeight() / 3f, 0));
        }
    }

    private static ConnectionTuning tuning(PlayerActivity activity) throws Exception {
        Field tuning = PlayerActivity.class.getDeclaredField("tuning");
        tuning.setAccessible(true);
        return (ConnectionTuning) tuning.get(activity);
    }

    @Test
    public void episodeEndOffersTheNextEpisode() throws Exception {
        signIn(null);
        // Row 1 is season 1's first episode, 30111.
        PlayerActivity activity = episode(seriesPage("301", "Les Quais du Nord"), 1);
        await(() -> ended(activity));
        assertTrue(shown(activity.binding.nextEpisodePanel));
        assertEquals("30112", activity.nextEpisode.id);
        assertTrue(activity.nextDeadline > 0L);
        assertTrue(activity.binding.tvNextCountdown.getText().toString().contains("S01E02"));
        // The countdown runs out and the next episode opens in its place.
        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("episode:30112", next.getStringExtra("mediaId"));
        assertEquals("301", next.getStringExtra("seriesId"));
        assertTrue(PlaybackStore.completedAt(activity, SCOPE, "episode:30111") > 0L);
    }

    /**
     * Les Gardiens du Col's episodes share one intro: 2 s to 6 s into 31211, 3 s to 7 s into
     * 31212 (stubs/data). Marked once on the first, it is offered as a skip on the second.
     */
    @Test
    public void introMarkedOnOneEpisodeIsSkippedOnAnother() throws Exception {
        signIn(null);
        SeriesDetailActivity page = seriesPage("312", "Les Gardiens du Col");
        PlayerActivity first = episode(page, 1);
        await(() -> first.player != null && first.player.getDuration() > 9_000L
                && first.player.getBufferedPosition() >= first.player.getDuration());
        first.player.pause();
        mark(first, 2_000L, "Marquer le début ici");
        mark(first, 4_000L, "Marquer la fin et enregistrer");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Choisis une fin entre 3 secondes et 4 minutes"));
        assertFalse(Arrays.stream(first.getNoBackupFilesDir().list()).anyMatch(name -> name.startsWith("intro-")));
        ShadowDialog.getLatestDialog().dismiss();
        mark(first, 6_000L, "Marquer la fin et enregistrer");
        await(() -> "Générique appris pour cette série sur cet appareil.".equals(ShadowToast.getTextOfLatestToast()));
        first.finish();

        // Paused inside 31212's intro: the played position here outruns the test's clock.
        PlayerActivity second = episode(page, 2);
        await(() -> second.player != null && second.player.getPlaybackState() == Player.STATE_READY);
        second.player.pause();
        second.player.seekTo(4_000L);
        await(() -> second.player.getPlaybackState() == Player.STATE_READY);
        second.binding.playerView.hideController();
        View skip = byLabel(second.findViewById(android.R.id.content), "Passer le générique   ▶");
        screens.get(screens.size() - 1).windowFocusChanged(true); // as the system focuses a shown screen
        await(() -> shown(skip));
        skip.performClick();
        assertEquals(7_000L, second.player.getCurrentPosition());
    }

    /** The series page, as the portal opens it. */
    private SeriesDetailActivity seriesPage(String id, String title) {
        return open(SeriesDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), SeriesDetailActivity.class)
                .putExtra("seriesId", id).putExtra("title", title).putExtra("sourceScope", SCOPE));
    }

    /** Clicks the page's episode row (row 0 is the season 1 header) and opens the player it starts. */
    private PlayerActivity episode(SeriesDetailActivity page, int row) throws InterruptedException {
        RecyclerView episodes = page.findViewById(R.id.rvEpisodes);
        await(() -> {
            episodes.measure(0, 0);
            episodes.layout(0, 0, 1080, 1920);
            return episodes.findViewHolderForAdapterPosition(row) != null;
        });
        episodes.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        return open(PlayerActivity.class, started);
    }

    /** Seeks the paused episode, then Options → "Générique de la série" → the dialog's button. */
    private static void mark(PlayerActivity activity, long at, String button) throws Exception {
        activity.player.seekTo(at);
        await(() -> activity.player.getPlaybackState() == Player.STATE_READY);
        activity.findViewById(R.id.btnPlayerOptions).performClick();
        choose("Générique de la série");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
    }

    @Test
    public void refusedStreamShowsTheErrorPanelAndRetryStartsAgain() throws Exception {
        signIn(null);
        PlayerActivity activity = open(PlayerActivity.class, film("299", "Retiré"));
        await(() -> shown(activity.binding.playerErrorPanel));
        assertTrue(activity.errorActive);
        assertEquals(PlaybackRecoveryPolicy.Failure.UNAVAILABLE, activity.lastFailure);
        assertEquals(PlaybackRecoveryPolicy.Failure.UNAVAILABLE.message,
                activity.binding.tvPlayerError.getText().toString());

        activity.binding.btnRetry.performClick();
        assertEquals(View.GONE, activity.binding.playerErrorPanel.getVisibility());
        assertEquals(Player.STATE_BUFFERING, activity.player.getPlaybackState());
        await(() -> shown(activity.binding.playerErrorPanel));
        assertEquals(PlaybackRecoveryPolicy.Failure.UNAVAILABLE.message,
                activity.binding.tvPlayerError.getText().toString());
    }

    @Test
    public void sessionWithPresenceTokenShowsTheSeatRefusal() throws Exception {
        signIn("presence-token-of-alice");
        PlayerActivity activity = open(PlayerActivity.class, film("201", "Le Dernier Convoi"));
        await(() -> shown(activity.binding.playerErrorPanel));
        assertEquals(PlaybackRecoveryPolicy.Failure.PLAYBACK_ACCESS.message,
                activity.binding.tvPlayerError.getText().toString());
        // No player was built: nothing was read from the provider.
        assertNull(activity.player);
    }
}
