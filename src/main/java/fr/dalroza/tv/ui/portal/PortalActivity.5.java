/*
 * Drives the portal screen. On the television edition it moves D-pad focus between the header
 * buttons, the search field, the hero banner, the bottom navigation and the rows adapter. It also
 * opens nested settings sheets and switches to another list. dispatchKeyEvent tries focus moves in
 * a fixed priority order and falls back to the default dispatch when none applies. Every sheet
 * goes through showMenu, which tracks open dialogs and refreshes carousel playback when a sheet
 * opens or closes. changeList halts timers, requests and background tasks through generation
 * counters and handlers before it clears the session and restarts MainActivity.
 */
package fr.dalroza.tv.ui.portal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import fr.dalroza.tv.App;
import fr.dalroza.tv.DevicePresence;
import fr.dalroza.tv.Foyer;
import fr.dalroza.tv.Profil;
import fr.dalroza.tv.R;
import fr.dalroza.tv.Salon;
import fr.dalroza.tv.Style;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.databinding.ActivityPortalBinding;
import fr.dalroza.tv.diagnostics.Incidents;
import fr.dalroza.tv.support.SupportReports;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TvConfirmKey;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.common.UiActionSheet;
import fr.dalroza.tv.ui.main.MainActivity;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaFavorites;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaRowsAdapter;
import fr.dalroza.tv.ui.portal.cinema.HeroCarouselState;
import fr.dalroza.tv.utils.VideoCache;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class PortalActivity extends DisplayActivity {

    private ActivityPortalBinding binding;
    private CinemaRowsAdapter rows;
    private PortalViewModel viewModel;

    private CinemaFavorites favorites;
    private SessionManager sourceSession;
    private String sourceKey;

    /**
     * Starts as an empty catalog, so code that reads catalog.items before any load gets empty
     * lists rather than null.
     */
    private CinemaCatalog catalog = new CinemaCatalog(java.util.Collections.emptyList(), java.util.Collections.emptyList());
    /**
     * Sheets currently shown; showMenu adds each one on open and removes it when it is dismissed.
     */
    private final java.util.List<Dialog> dialogs = new java.util.ArrayList<>();
    /**
     * Current tab key; the hero key listener compares it with "HOME", and navId maps the same keys
     * to menu ids.
     */
    private String page = "HOME";
    /**
     * Incremented by changeList along with the search and EPG counters when the source is dropped.
     */
    private final AtomicInteger catalogLoadGeneration = new AtomicInteger();
    /**
     * Holds the hero rotation index and size used by the hero left/right keys; changeList stops it
     * with the current elapsedRealtime.
     */
    private final HeroCarouselState carousel = new HeroCarouselState();
    /**
     * Both handlers post to the main looper; changeList clears every pending callback on them by
     * passing a null token.
     */
    private final Handler heroHandler = new Handler(Looper.getMainLooper());
    private final Handler epgHandler = new Handler(Looper.getMainLooper());
    private Call<ResponseBody> epgCall;
    private int epgGeneration;
    private CinemaItem hero;
    private Future<?> searchTask;
    private Future<?> indexTask;
    private SupportReports supportReports;
    private boolean destroyed;
    private int searchGeneration;
    /**
     * Incremented on every D-pad press that passes the repeat throttle in dispatchKeyEvent.
     */
    private int navigationGeneration;
    /**
     * Event time and key code of the last accepted D-pad press, compared against held-key repeats.
     */
    private long lastNavigationEventMs;
    private int lastNavigationKey;

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Salon.key gets the first chance at every key event; when it consumes the event, nothing
        // below runs.
        if (Salon.key(this, event)) return true;
        int code = event.getKeyCode();
        // Only D-pad ACTION_DOWN events on the television edition, with the binding and rows set,
        // are routed here; everything else, including key-ups, takes the default path.
        if (binding == null || rows == null || !getResources().getBoolean(R.bool.television_edition)
                || event.getAction() != KeyEvent.ACTION_DOWN
                || code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN
                && code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.dispatchKeyEvent(event);
        }
        long time = event.getEventTime();
        // Swallow held-key repeats of the same direction arriving within 100 ms.
        if (event.getRepeatCount() != 0 && lastNavigationKey == code
                && time - lastNavigationEventMs < 100) return true;
        // The stored time updates only for accepted events. With repeats every 50 ms after a press
        // at 0, the one at 50 is swallowed and the one at 100 passes, so at most one move happens
        // per 100 ms.
        lastNavigationKey = code;
        lastNavigationEventMs = time;
        navigationGeneration++;
        // Cancels any pending row focus restore so that it cannot pull focus back after the user
        // has moved.
        rows.cancelRestore();
        View focused = binding.getRoot().findFocus();
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Right from the profile button goes to the bouquet shortcut, and right from the
            // categories button goes to the search field.
            if (focused == binding.btnProfile) return focusBouquetShortcut();
            if (focused == binding.btnCategories) return binding.etSearch.requestFocus();
            if (rows.enterFirstCard(focused)) return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (focused == binding.btnCategories) return binding.btnProfile.requestFocus();
            // The jump to the bouquet shortcut after scrolling back is only armed on the first
            // press, so holding left scrolls the row without leaving it.
            Runnable afterScroll = event.getRepeatCount() == 0 ? this::focusBouquetShortcut : null;
            if (rows.returnToFirst(focused, afterScroll)) return true;
        }
        boolean down = code == KeyEvent.KEYCODE_DPAD_DOWN;
        // Left or right presses not consumed above, and any other key, get the default handling.
        if (!down && code != KeyEvent.KEYCODE_DPAD_UP) return super.dispatchKeyEvent(event);
        if (down && focused == binding.etSearch && TvPanel.focusResults(focused)) return true;
        if (focused == binding.btnProfile) {
            // Up on the profile button is consumed because there is nothing above it.
            if (!down) return true;
            if (binding.hero.isShown()) return binding.hero.requestFocus();
        }
        if (focused == binding.hero && down && binding.rvRows.isShown() && rows.focusFirst(0)) return true;
        // Down from the categories button prefers the hero and then the search results.
        if (down && focused == binding.btnCategories) {
            if (binding.hero.isShown()) return binding.hero.requestFocus();
            if (TvPanel.focusResults(binding.etSearch)) return true;
        }
        View selectedTab = binding.bottomNav.findViewById(binding.bottomNav.getSelectedItemId());
        // Down while the bottom navigation holds focus tries the search field, then an enabled
        // play button, then the hero, in that order.
        if (down && binding.bottomNav.hasFocus()) {
            if (binding.etSearch.isShown() && binding.etSearch.requestFocus()) return true;
            if (binding.btnHeroPlay.isShown() && binding.btnHeroPlay.isEnabled()
                    && binding.btnHeroPlay.requestFocus()) return true;
            if (binding.hero.isShown() && binding.hero.requestFocus()) return true;
        }
        // Up from the bottom navigation lands on the last row.
        if (!down && binding.bottomNav.hasFocus() && binding.rvRows.isShown()
                && rows.focusFirst(rows.getItemCount() - 1)) return true;
        // With no visible rows, down from the categories button goes straight to the selected tab.
        if (down && focused == binding.btnCategories
                && (!binding.rvRows.isShown() || rows.getItemCount() == 0)
                && selectedTab != null && selectedTab.requestFocus()) return true;
        // General row-to-row movement; the hero and the selected tab are passed as the targets
        // beyond the first and last rows.
        if (rows.moveVertical(
                focused,
                down,
                binding.hero,
                selectedTab,
                event.getRepeatCount()
        )) return true;
        // Up from the hero or its play button, when no row took it, goes back to the selected tab.
        if (!down && (focused == binding.hero || focused == binding.btnHeroPlay)
                && selectedTab != null && selectedTab.requestFocus()) return true;
        if (focused == binding.btnCollections && down
                && binding.btnHeroPlay.isShown()
                && binding.btnHeroPlay.requestFocus()) {
            return true;
        }
        if (down && (focused == binding.btnHeroSave || focused == binding.btnHeroInfo
                || focused == binding.btnHeroPlay) && rows.focusFirst(0)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The Menu key opens settings on key-up, so its down event still takes the default path.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) { showSettings(); return true; }
        return super.onKeyUp(keyCode, event);
    }

    private void showSettings() {
        // Skipped while Foyer reports a lock or once the activity is ending, including after
        // changeList has set destroyed.
        if (Foyer.locked(this) || destroyed || isFinishing() || isDestroyed()) return;
        showMenu(getString(R.string.portal35_settings), new String[]{
                "Affichage",
                "Mises à jour · " + appVersion(),
                "Lecteur", "Application", "Envoyer un signalement",
                "Personnaliser l’accueil",
                "Mon profil  ·  Code personnel"
        }, -1, (ignored, which) -> {
            // The indexes follow the label array order, so reordering the labels means updating
            // these branches too.
            if (which == 6) Profil.show(this);
            else if (which == 0) chooseDisplayMode();
            else if (which == 1) ((App) getApplication()).getUpdates().checkNow(this);
            else if (which == 2) showReaderSettings();
            else if (which == 3) showApplicationSettings();
            else if (which == 4) supportReports.open();
            else if (which == 5) showHomePreferences();
        });
    }

    private SharedPreferences homePreferences() {
        // Storage is keyed by sourceKey, so each list keeps its own home settings.
        return Foyer.storage(this, "home-view:" + sourceKey, MODE_PRIVATE);
    }

    /**
     * Unknown keys, including "LAST", fall back to the home tab.
     */
    private static int navId(String page) {
        switch (page) {
            case "MOVIE": return R.id.nav_movie;
            case "SERIES": return R.id.nav_series;
            case "LIVE": return R.id.nav_live;
            case "LIST": return R.id.nav_list;
            default: return R.id.nav_home;
        }
    }

    /**
     * Values are read when the sheet opens; each toggle writes the negation of that snapshot, not
     * a fresh read.
     */
    private void showHomePreferences() {
        SharedPreferences preferences = homePreferences();
        boolean rotate = preferences.getBoolean("rotate_hero", true);
        boolean showFavorites = preferences.getBoolean("show_favorites", true);
        boolean moreBouquets = preferences.getBoolean("more_bouquets", false);
        showMenu("Personnaliser l’accueil", new String[] {
                "Page au démarrage",
                "Rotation des titres · " + (rotate ? "activée" : "en pause"),
                "Ma liste sur l’accueil · " + (showFavorites ? "affichée" : "masquée"),
                "Bouquets par type · " + (moreBouquets ? "6" : "3")
        }, -1, (ignored, which) -> {
            if (which == 0) {
                java.util.List<String> tabs = java.util.Arrays.asList(
                        "HOME", "MOVIE", "SERIES", "LIVE", "LIST", "LAST");
                // A stored start tab missing from the list makes indexOf return -1, the same value
                // other menus pass when no entry is checked.
                showMenu("Page au démarrage", new String[] {
                        "Accueil", "Films", "Séries", "Direct", "Ma liste", "Dernière page utilisée"
                }, tabs.indexOf(preferences.getString("start_tab", "HOME")),
                        (ignoredTab, index) -> preferences.edit()
                                .putString("start_tab", tabs.get(index))
                                .apply());
            } else if (which == 1) {
                preferences.edit().putBoolean("rotate_hero", !rotate).apply();
                // Rotation changes take effect at once instead of waiting for the next carousel
                // tick.
                updateCarouselPlayback();
            } else if (which == 2) {
                preferences.edit().putBoolean("show_favorites", !showFavorites).apply();
                render();
            } else if (which == 3) {
                preferences.edit().putBoolean("more_bouquets", !moreBouquets).apply();
                render();
            }
        });
    }

    /**
     * Every settings sheet is created here, so dialog tracking and carousel refresh stay in one
     * place.
     */
    private void showMenu(String title, String[] labels, int checked,
                          DialogInterface.OnClickListener action) {
        UiActionSheet dialog = new UiActionSheet(this, title, labels, null, checked, action);
        dialogs.add(dialog);
        dialog.setOnDismissListener(ignored -> {
            dialogs.remove(dialog);
            updateCarouselPlayback();
        });
        dialog.show();
        // Styling is applied after show().
        Style.sheet(dialog);
        // Called on open as well as on dismiss, so the carousel is refreshed once the new dialog
        // is in the list.
        updateCarouselPlayback();
    }

    private void showReaderSettings() {
        // Defaults are autoNext true, a 10 s episode delay and followRotation true; the same
        // defaults appear when a sub-sheet preselects its entry.
        SharedPreferences prefs = Foyer.storage(this, "player33", MODE_PRIVATE);
        boolean auto = prefs.getBoolean("autoNext", true);
        String[] items = {"Épisode suivant · " + (auto ? "automatique" : "manuel"),
                "Délai entre épisodes · " + prefs.getInt("episodeDelay", 10) + " s",
                "Cache vidéo",
                "Orientation · " + (prefs.getBoolean("followRotation", true) ? "automatique" : "paysage")};
        // Orientation is only offered outside the television edition.
        if (getResources().getBoolean(R.bool.television_edition)) items = java.util.Arrays.copyOf(items, 3);
        // On the television edition only indexes 0 to 2 exist, so the final else branch for
        // orientation is only reached on other editions.
        showMenu("Lecteur", items, -1, (d, w) -> {
            if (w == 0) showMenu("Épisode suivant", new String[]{"Automatique", "Manuel"}, auto ? 0 : 1,
                    (d2, ww) -> prefs.edit().putBoolean("autoNext", ww == 0).apply());
            else if (w == 1) {
                java.util.List<Integer> values = java.util.Arrays.asList(5, 10, 20, 30);
                // A stored delay outside 5, 10, 20 or 30 gives indexOf -1, so the sheet opens with
                // nothing checked.
                showMenu("Délai entre épisodes", new String[]{"5 secondes", "10 secondes", "20 secondes", "30 secondes"}, values.indexOf(prefs.getInt("episodeDelay", 10)),
                        (d2, ww) -> prefs.edit().putInt("episodeDelay", values.get(ww)).apply());
            } else if (w == 2) VideoCache.showSettings(this);
            else showMenu("Orientation du lecteur", new String[]{"Automatique", "Paysage"}, prefs.getBoolean("followRotation", true) ? 0 : 1,
                    (d2, ww) -> prefs.edit().putBoolean("followRotation", ww == 0).apply());
        });
    }

    private void showApplicationSettings() {
        DevicePresence presence = ((App) getApplication()).presence();
        String[] labels = {getString(R.string.reload31_catalogue),
                "Réseau du bouquet",
                "Exporter le bouquet complet", getString(R.string.portal35_export), getString(R.string.portal35_change_list),
                "Diagnostics automatiques"};
        // The seventh entry exists only when a presence token is stored, so index 6 below is only
        // reachable then.
        if (new SessionManager(this).presenceToken() != null) {
            labels = java.util.Arrays.copyOf(labels, labels.length + 1);
            labels[labels.length - 1] = "IP en arrière-plan · "
                    + (presence.backgroundAllowed() ? "activée" : "désactivée");
        }
        // Indexes match the label order built above.
        showMenu("Application", labels, -1, (d, w) -> {
            if (w == 0) refreshBouquets();
            else if (w == 1) chooseBouquetNetwork();
            else if (w == 2) showBouquetExport();
            else if (w == 3) diagnosticExport.launch("LaFormule-diagnostic-catalogue.txt");
            else if (w == 4) changeList();
            else if (w == 5) Incidents.showSettings(this);
            else if (w == 6) presence.allowBackground(!presence.backgroundAllowed());
        });
    }

    private void changeList() {
        // Stop all pending loads and timers before dropping the session.
        destroyed = true;
        catalogLoadGeneration.incrementAndGet();
        searchGeneration++;
        epgGeneration++;
        heroHandler.removeCallbacksAndMessages(null);
        carousel.setRunning(false, SystemClock.elapsedRealtime());
        if (epgCall != null) epgCall.cancel();
        epgHandler.removeCallbacksAndMessages(null);
        if (searchTask != null) searchTask.cancel(true);
        if (indexTask != null) indexTask.cancel(true);
        viewModel.stopForSourceChange();
        // The session is cleared only after the view model has been stopped, and the new task
        // replaces this one entirely.
        new SessionManager(this).clearSession();
        ((App) getApplication()).presence().sessionChanged();
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void chooseBouquetNetwork() {
        BouquetNetworkOptions.show(this, sourceSession, sourceKey, viewModel);
    }

    /**
     * Each click handler checks hero for null first, because the buttons can be pressed before a
     * hero is chosen.
     */
    private void bindHeroActions() {
        binding.hero.setOnClickListener(v -> {
            if (hero != null) showDetails(hero);
        });
        if (getResources().getBoolean(R.bool.television_edition)) {
            TvConfirmKey tabs = new TvConfirmKey(binding.btnCategories);
            binding.btnCategories.setOnKeyListener(tabs::handle);
            binding.btnCategories.setOnLongClickListener(View::performClick);
            // Focus entering or leaving the hero refreshes carousel playback.
            binding.hero.setOnFocusChangeListener((v, focused) -> updateCarouselPlayback());
            TvConfirmKey confirm = new TvConfirmKey(binding.hero);
            binding.hero.setOnKeyListener((v, keyCode, event) -> {
                if (confirm.handle(v, keyCode, event)) return true;
                // Left and right cycle the carousel only on the home tab with at least two titles;
                // otherwise the event goes on to the activity's dispatch.
                if (!"HOME".equals(page) || carousel.size() < 2 || keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                        && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                // Only the first down event moves the carousel; repeats and the up event are still
                // consumed so that focus stays on the hero.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    // The raw index plus or minus one is passed through, so selectHero handles the
                    // range, for example index 0 with left gives -1.
                    selectHero(carousel.index() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1));
                }
                return true;
            });
            binding.hero.setOnLongClickListener(v -> {
                if (hero == null) return false;
                showItemMenu(hero); return true;
            });
        }
        binding.btnHeroPlay.setOnClickListener(v -> {
            if (hero != null) play(hero);
        });
        binding.btnHeroInfo.setOnClickListener(v -> {
            if (hero != null) showDetails(hero);
        });
        binding.btnHeroSave.setOnClickListener(v -> {
            if (hero == null) return;
            // toggle returns the new saved state, which picks the spoken message before the screen
            // is re-rendered.
            boolean saved = favorites.toggle(hero);
            binding.btnHeroSave.announceForAccessibility(saved
                    ? "Ajouté à ma liste" : "Retiré de ma liste");
            render();
        });
    }

    /**
     * Appends a "Reprendre" row only when resumeItems is non-empty; the row shows a preview, while
     * its "show all" action gets the full list.
     */
    private void addResumeRow(java.util.List<CinemaRowsAdapter.Row> target) {
        java.util.List<CinemaItem> played = resumeItems();
        if (!played.isEmpty()) target.add(new CinemaRowsAdapter.Row(
                "Reprendre", CinemaCatalog.preview(played), () -> showAll("Reprendre", played), -1, "resume"));
    }

    /**
     * Movie, series and live items are picked by HomeHighlights with a round value tied to this
     * context and the current sourceKey.
     */
    private java.util.List<CinemaItem> homeHighlights() {
        return HomeHighlights.select(catalog.items("MOVIE"), catalog.items("SERIES"),
                catalog.items("LIVE"), HomeHighlights.round(this, sourceKey));
    }

}
