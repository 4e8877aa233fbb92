/*
 * Runs the portal's hero card and its library menus. bindHero fills the card from one item, or
 * from null for a placeholder. selectHero moves the carousel, and onHeroTouch turns taps and
 * swipes on the card into carousel moves or clicks. updateCarouselPlayback is called again after
 * every change that can affect auto-rotation, including page, dialogs, touch and focus. The
 * search-history and collection sheets register in dialogs so that rotation pauses while they are
 * open. Each of their callbacks captures sourceKey and checks it again on click, so an action
 * chosen after the source changed does nothing.
 */
package fr.dalroza.tv.ui.portal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import fr.dalroza.tv.Ecran;
import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.databinding.ActivityPortalBinding;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.common.UiActionSheet;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaFavorites;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaRowsAdapter;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;
import fr.dalroza.tv.ui.portal.cinema.HeroCarouselState;
import fr.dalroza.tv.ui.portal.cinema.PersonalCollectionsStore;
import fr.dalroza.tv.ui.portal.cinema.SearchHistoryStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PortalActivity extends DisplayActivity {

    private ActivityPortalBinding binding;
    private AccessibilityManager accessibility;
    private SessionManager sourceSession;
    private SearchHistoryStore searchHistory;
    private PersonalCollectionsStore personalCollections;
    /**
     * Starts as an empty catalog rather than null, so lookups such as catalog.favorites work
     * before any data is loaded.
     */
    private CinemaCatalog catalog = new CinemaCatalog(
            Collections.<CinemaItem>emptyList(), Collections.<CinemaItem>emptyList());
    private CinemaFavorites favorites;
    /**
     * Open sheets and dialogs. While this list is non-empty, updateCarouselPlayback keeps rotation
     * stopped; each dismiss listener removes its own entry.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    /**
     * Captured by every sheet and dialog callback and compared when the user acts; if it differs
     * at that point, the callback does nothing.
     */
    private String sourceKey;
    /**
     * The code compares this against "HOME", "LIST" and "LIVE"; any page other than "HOME" counts
     * as browsing in bindHero.
     */
    private String page = "HOME";
    private CinemaItem hero;

    private final HomeHeroArtwork heroArtwork = new HomeHeroArtwork();
    private final HeroCarouselState carousel = new HeroCarouselState();
    private final Handler heroHandler = new Handler(Looper.getMainLooper());

    private boolean destroyed;
    private boolean windowFocused;
    /**
     * Marked volatile, so a write from any thread is visible to the main-thread read in
     * updateCarouselPlayback.
     */
    private volatile boolean foreground;
    /**
     * Together with boundHeroImage, this records the item and image last sent to the artwork
     * loader, so rebinding the same hero does not reload its image.
     */
    private String boundHeroKey;
    private String boundHeroImage;
    /**
     * Increased on every artwork reload; a load finishing under an older generation is ignored.
     */
    private int heroArtworkGeneration;
    /**
     * Gesture state lives from ACTION_DOWN until resetHeroGesture, and is only used by
     * onHeroTouch.
     */
    private VelocityTracker heroVelocity;
    private float heroTouchX;
    private float heroTouchY;
    private boolean heroTouchActive;
    private boolean heroDragging;

    /**
     * Accepts null, which hides the card and shows the placeholder title and description. Texts
     * and button states are recomputed on every call, but artwork only when the key or image
     * changes.
     */
    private void bindHero(CinemaItem displayed) {
        hero = displayed;
        binding.btnHeroPlay.setEnabled(hero != null && hero.canOpen());
        binding.btnHeroInfo.setEnabled(hero != null);
        binding.btnHeroSave.setEnabled(hero != null);
        // favorites is only read when hero is non-null, because the && stops evaluation first.
        boolean saved = hero != null && favorites.contains(hero);
        binding.btnHeroSave.setText(saved ? R.string.cinema_saved_mark : R.string.cinema_add_mark);
        binding.btnHeroSave.setContentDescription(
                getString(saved ? R.string.cinema_favorite_remove : R.string.cinema_favorite_add));
        // "LIST" and "LIVE" get their own badge; every other page, HOME included, shows the
        // selection badge.
        binding.tvHeroBadge.setText("LIST".equals(page) ? "VOTRE LISTE"
                : "LIVE".equals(page) ? "EN DIRECT" : "VOTRE SÉLECTION");
        binding.tvHeroTitle.setText(hero == null
                ? ("LIST".equals(page) ? "À vous de choisir." : "Tout votre cinéma.") : hero.title);
        binding.hero.setVisibility(hero == null ? View.GONE : View.VISIBLE);
        binding.hero.setContentDescription(hero == null ? null : "Voir la fiche de " + hero.title);
        binding.tvHeroMeta.setText(hero == null ? "FILMS  •  SÉRIES  •  DIRECT" : hero.metadata());
        updateHeroEpg();
        binding.tvHeroDescription.setText(hero == null
                ? "Vos films, vos séries et votre direct, au même endroit." : "");
        binding.tvHeroDescription.setVisibility(hero == null ? View.VISIBLE : View.GONE);
        // On HOME the meta line is hidden even though its text was set above; it and the secondary
        // actions only appear while browsing with a hero.
        boolean browsing = !"HOME".equals(page);
        binding.heroSecondaryActions.setVisibility(browsing && hero != null ? View.VISIBLE : View.GONE);
        binding.tvHeroMeta.setVisibility(browsing && hero != null ? View.VISIBLE : View.GONE);
        // Live items get larger meta text with up to four lines, where other items get two.
        boolean liveHero = hero != null && "LIVE".equals(hero.type);
        binding.tvHeroMeta.setTextSize(liveHero ? 15f : 14f);
        binding.tvHeroMeta.setMaxLines(liveHero ? 4 : 2);
        boolean movieHero = hero != null && "MOVIE".equals(hero.type);
        boolean canResumeHero = movieHero && hasPlaybackPosition(hero);
        // Label priority: a series shows "Épisodes", a movie with a stored position shows
        // "Reprendre", and everything else shows the watch string.
        binding.btnHeroPlay.setText(hero != null && "SERIES".equals(hero.type) ? "Épisodes"
                : canResumeHero ? "Reprendre" : getString(R.string.rubis_watch));
        boolean home = "HOME".equals(page);
        // On HOME outside the TV edition, a non-null hero hides the text title and the image
        // carries the card instead.
        boolean text = home && !getResources().getBoolean(R.bool.television_edition) && hero != null;
        binding.tvHeroTitle.setVisibility(text ? View.GONE : View.VISIBLE);
        // Only when the deck holds exactly two children outside the TV edition: the hero goes to
        // index 0 when the text title is hidden, else to index 1. For example, if text is true and
        // the hero sits at 1, it is removed and re-added at 0. Checking indexOfChild first avoids
        // a needless remove and add.
        if (!getResources().getBoolean(R.bool.television_edition)
                && binding.heroDeck.getChildCount() == 2) {
            int imagePosition = text ? 0 : 1;
            if (binding.heroDeck.indexOfChild(binding.hero) != imagePosition) {
                binding.heroDeck.removeView(binding.hero);
                binding.heroDeck.addView(binding.hero, imagePosition);
            }
        }
        // Carousel position and size are passed so the card can show which item of how many is
        // displayed.
        binding.hero.bind(hero, home, carousel.index(), carousel.size());
        String heroKey = hero == null ? null : hero.key();
        String heroImage = hero == null ? null : hero.image;
        // Objects.equals accepts nulls, so a change to a null hero also enters this branch and
        // clears the old image.
        if (!Objects.equals(boundHeroKey, heroKey) || !Objects.equals(boundHeroImage, heroImage)) {
            boundHeroKey = heroKey;
            boundHeroImage = heroImage;
            // The lambda below captures this value. For example, binding A sets generation 1, then
            // binding B sets 2 before A's load completes; A's check then sees 1 != 2 and is
            // dropped.
            int generation = ++heroArtworkGeneration;
            // Live artwork is fitted whole inside 28dp of padding; other artwork is cropped to
            // fill the frame with no padding.
            binding.imgHero.setScaleType(liveHero
                    ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            int padding = liveHero ? CinemaUi.dp(this, 28f) : 0;
            binding.imgHero.setPadding(padding, padding, padding, padding);
            // The pending load is cancelled and Glide is cleared before a new request, so the
            // previous hero's image cannot land on the new one.
            heroArtwork.cancel();
            Glide.with(this).clear(binding.imgHero);
            if (hero != null) {
                heroArtwork.show(this, binding.hero, binding.imgHero, hero, sourceSession,
                        () -> !destroyed && !isFinishing() && generation == heroArtworkGeneration);
            }
        }
        Ecran.refresh(this);
    }

    /**
     * Callers pass the current index plus or minus one with no bounds check, leaving the range to
     * carousel.select. Rebinding runs before the playback update so that it sees the new item.
     */
    private void selectHero(int index) {
        carousel.select(index, SystemClock.elapsedRealtime());
        bindHero(carousel.current());
        updateCarouselPlayback();
    }

    /**
     * Only acts on HOME with a hero; returning false hands the event back to the view system.
     */
    private boolean onHeroTouch(View view, MotionEvent event) {
        if (!"HOME".equals(page) || hero == null) return false;
        int action = event.getActionMasked();
        int slop = ViewConfiguration.get(this).getScaledTouchSlop();
        // A new press discards any earlier gesture and opens a fresh VelocityTracker. Setting
        // heroTouchActive makes the following updateCarouselPlayback stop rotation while the
        // finger is down.
        if (action == MotionEvent.ACTION_DOWN) {
            resetHeroGesture(false);
            heroTouchX = event.getX();
            heroTouchY = event.getY();
            heroTouchActive = true;
            heroVelocity = VelocityTracker.obtain();
            heroVelocity.addMovement(event);
            updateCarouselPlayback();
            return true;
        }
        // Once a gesture has been abandoned, the remaining events of that touch are not consumed.
        if (!heroTouchActive) return false;
        // A second finger abandons the gesture and gives interception back to the parent.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
            resetHeroGesture(false);
            updateCarouselPlayback();
            return true;
        }
        if (heroVelocity != null) heroVelocity.addMovement(event);
        float dx = event.getX() - heroTouchX;
        float dy = event.getY() - heroTouchY;
        if (action == MotionEvent.ACTION_MOVE) {
            // With a slop of 16 px, dx 10 and dy 20 hands the drag to the parent, because 20 > 16
            // and 20 >= 8.5. The check is skipped once a horizontal drag has started.
            if (!heroDragging && Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx) * 0.85f) {
                // A mostly vertical drag is left to the parent.
                view.getParent().requestDisallowInterceptTouchEvent(false);
                resetHeroGesture(false);
                updateCarouselPlayback();
                return false;
            }
            // A horizontal drag needs more than 1.5 slops and 1.5 times the vertical distance.
            // With a slop of 16, dx 30 and dy 10 qualify (30 > 24 and 30 > 15).
            if (!heroDragging && Math.abs(dx) > slop * 1.5f
                    && Math.abs(dx) > Math.abs(dy) * 1.5f) heroDragging = true;
            if (heroDragging && carousel.size() > 1) {
                // Once the drag is clearly horizontal, keep the parent from intercepting it.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // The image follows 12% of the finger, clamped to ±24dp. Alpha fades by up to 16%
                // over a full card width; for example, dx 500 on a 1000 px card gives 0.92.
                binding.imgHero.setTranslationX(Math.max(-CinemaUi.dp(this, 24f),
                        Math.min(CinemaUi.dp(this, 24f), dx * 0.12f)));
                binding.imgHero.setAlpha(1f - Math.min(0.16f,
                        Math.abs(dx) / Math.max(1f, view.getWidth()) * 0.16f));
            }
            return true;
        }
        // Other actions, such as a second finger lifting, are consumed without effect.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return true;
        boolean canceled = action == MotionEvent.ACTION_CANCEL;
        float vx;
        if (heroVelocity != null) {
            // The argument of 1000 makes getXVelocity report pixels per second.
            heroVelocity.computeCurrentVelocity(1000);
            vx = heroVelocity.getXVelocity();
        } else {
            vx = 0f;
        }
        if (!canceled) {
            // A fling needs at least 400dp per second and movement beyond the slop, so a fast
            // twitch in place does not count.
            boolean fling = Math.abs(vx) >= CinemaUi.dp(this, 400f) && Math.abs(dx) > slop;
            // A drag commits at max(32dp, 10% of width) or on a fling. For example, 1080 px width
            // at density 3 needs 108 px. A leftward drag (dx < 0) advances to the next item.
            if (heroDragging && carousel.size() > 1
                    && (Math.abs(dx) >= Math.max(CinemaUi.dp(this, 32f), view.getWidth() * 0.10f) || fling)) {
                selectHero(carousel.index() + (dx < 0 ? 1 : -1));
            } else if (!heroDragging && Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                boolean longClick = view.isLongClickable()
                        && event.getEventTime() - event.getDownTime()
                        >= ViewConfiguration.getLongPressTimeout()
                        && view.performLongClick();
                if (!longClick) {
                    float x = event.getX();
                    // With several items, taps in the left or right quarter step backward or
                    // forward; a middle tap, or any tap on a single item, becomes a normal click.
                    if (carousel.size() > 1 && x < view.getWidth() * 0.25f) {
                        selectHero(carousel.index() - 1);
                    } else if (carousel.size() > 1 && x > view.getWidth() * 0.75f) {
                        selectHero(carousel.index() + 1);
                    } else {
                        view.performClick();
                    }
                }
            }
        }
        // Reached on both UP and CANCEL: the parent is released and state is reset before playback
        // is re-evaluated. CANCEL returns false.
        view.getParent().requestDisallowInterceptTouchEvent(false);
        resetHeroGesture(true);
        updateCarouselPlayback();
        return !canceled;
    }

    private void updateCarouselPlayback() {
        // Removing the callback first keeps at most one frame pending, however often this is
        // called.
        heroHandler.removeCallbacks(heroFrame);
        if (binding == null || destroyed) return;
        Rect visibleBounds = new Rect();
        // The card counts as visible only when at least half its height is on screen.
        boolean visible = binding.hero.getGlobalVisibleRect(visibleBounds)
                && visibleBounds.height() >= binding.hero.getHeight() / 2;
        boolean touchExploration = accessibility != null
                && accessibility.isTouchExplorationEnabled();
        boolean heroFocused = getResources().getBoolean(R.bool.television_edition)
                && (binding.hero.hasFocus() || binding.heroControls.hasFocus());
        // Every condition must hold for rotation to run, so a single false one pauses it.
        // "rotate_hero" defaults to true when the preference is unset.
        boolean enabled = homePreferences().getBoolean("rotate_hero", true)
                && foreground && windowFocused && "HOME".equals(page) && visible
                && binding.etSearch.length() == 0 && dialogs.isEmpty()
                && !heroTouchActive && !touchExploration && !heroFocused;
        carousel.setRunning(enabled, SystemClock.elapsedRealtime());
        // Carousel controls only appear on HOME with more than one item.
        binding.heroControls.setVisibility(
                "HOME".equals(page) && carousel.size() > 1 ? View.VISIBLE : View.GONE);
        renderHeroProgress();
        // While running, a frame is posted every 100 ms.
        if (carousel.isRunning()) heroHandler.postDelayed(heroFrame, 100L);
        updateEpgRefresh();
    }

    /**
     * An empty list adds no row. The row shows only a preview, but its count and its show-all
     * action use the full list.
     */
    private void addRow(List<CinemaRowsAdapter.Row> rows, String title, List<CinemaItem> items) {
        if (!items.isEmpty()) {
            rows.add(new CinemaRowsAdapter.Row(title, CinemaCatalog.preview(items),
                    () -> showAll(title, items), items.size()));
        }
    }

    private void bindSearchSubmission(EditText input) {
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions return false so they keep their default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            recordSearch(input.getText().toString());
            InputMethodManager manager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            // On TV panels focus moves to the results; otherwise the field just loses focus.
            if (TvPanel.enabled(this)) TvPanel.focusResults(input);
            else input.clearFocus();
            return true;
        });
    }

    private void recordSearch(String query) {
        // Searches are dropped when there is no store or the source is not current.
        if (searchHistory != null && isCurrentSource()) searchHistory.submit(query);
    }

    private void showLibrarySheet(String title, String[] items,
                                   DialogInterface.OnClickListener listener) {
        UiActionSheet sheet = new UiActionSheet(this, title, items, null, -1, listener);
        // The sheet joins dialogs before updateCarouselPlayback, so rotation stops before the
        // sheet shows; its dismiss listener removes it and lets rotation resume.
        dialogs.add(sheet);
        sheet.setOnDismissListener(dialog -> {
            dialogs.remove(sheet);
            updateCarouselPlayback();
        });
        updateCarouselPlayback();
        sheet.show();
    }

    private void showSearchHistory(EditText input) {
        if (searchHistory == null || !isCurrentSource()) return;
        String expectedSource = sourceKey;
        // The queries snapshot is captured for the click handler, so indexes still match the rows
        // that were shown.
        List<String> queries = searchHistory.queries();
        List<String> items = new ArrayList<>(queries);
        // One extra row follows the queries. For example, with 3 queries, rows 0 to 2 pick a query
        // and row 3 clears the history. With none, the only row (0) is not below size 0 and
        // queries is empty, so clicking it does nothing.
        items.add(queries.isEmpty()
                ? "Aucune recherche récente" : "Effacer les recherches de cette source");
        showLibrarySheet("Recherches récentes", items.toArray(new String[0]),
                (dialog, which) -> {
            dialog.dismiss();
            if (!expectedSource.equals(sourceKey) || !isCurrentSource()) return;
            if (which < queries.size()) {
                String query = queries.get(which);
                input.setText(query);
                input.setSelection(input.length());
                recordSearch(query);
            } else if (!queries.isEmpty()) {
                searchHistory.clear();
                Toast.makeText(this, "Recherches de cette source effacées", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A null item opens a management list; otherwise each row toggles membership of the item. Row
     * 0 is always "create", so collection rows are offset by one.
     */
    private void showCollections(CinemaItem item) {
        if (personalCollections == null || !isCurrentSource()) return;
        String expectedSource = sourceKey;
        List<PersonalCollectionsStore.Collection> collections = personalCollections.all();
        List<String> items = new ArrayList<>();
        items.add("Créer une collection");
        for (PersonalCollectionsStore.Collection collection : collections) {
            items.add(item == null
                    ? collection.name + "  •  " + collection.keys.size() + " titre(s)"
                    : (collection.keys.contains(item.key())
                    ? "Retirer de « " : "Ajouter à « ") + collection.name + " »");
        }
        showLibrarySheet(item == null ? "Mes collections" : item.title,
                items.toArray(new String[0]), (dialog, which) -> {
            dialog.dismiss();
            if (!expectedSource.equals(sourceKey) || !isCurrentSource()) return;
            if (which == 0) {
                editCollection(null, item);
                return;
            }
            // The offset from the create row: row 2 maps to collections.get(1).
            PersonalCollectionsStore.Collection collection = collections.get(which - 1);
            if (item == null) {
                showCollectionActions(collection.id);
                return;
            }
            // The toggle result decides which toast is shown: true means the item was added.
            boolean added = personalCollections.toggle(collection.id, item.key());
            render();
            Toast.makeText(this, added
                    ? "Ajouté à « " + collection.name + " »"
                    : "Retiré de « " + collection.name + " »", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Returns quietly if the collection no longer exists.
     */
    private void showCollectionActions(String collectionId) {
        if (personalCollections == null || !isCurrentSource()) return;
        PersonalCollectionsStore.Collection collection = personalCollections.find(collectionId);
        if (collection == null) return;
        String expectedSource = sourceKey;
        // Resolved once when the sheet opens; only keys the catalog can resolve are counted and
        // shown.
        List<CinemaItem> items = catalog.favorites(collection.keys);
        String open = items.isEmpty()
                ? "Collection vide ou titres indisponibles"
                : "Voir les " + items.size() + " titre(s) disponibles";
        showLibrarySheet(collection.name, new String[]{open, "Renommer", "Supprimer la collection"},
                (dialog, which) -> {
            dialog.dismiss();
            if (!expectedSource.equals(sourceKey) || !isCurrentSource()) return;
            if (which == 0) {
                showAll(collection.name, items);
            } else if (which == 1) {
                editCollection(collectionId, null);
            } else {
                // Deletion goes through a second sheet; only row 0 deletes, and only after the
                // source is checked again.
                showLibrarySheet("Supprimer « " + collection.name + " » ?",
                        new String[]{"Supprimer la collection", "Annuler"}, (confirm, action) -> {
                    confirm.dismiss();
                    if (action == 0 && expectedSource.equals(sourceKey) && isCurrentSource()) {
                        personalCollections.delete(collectionId);
                        render();
                    }
                });
            }
        });
    }

    /**
     * A null collectionId creates a collection, otherwise it renames one; renaming stops early
     * when that collection is no longer found.
     */
    private void editCollection(String collectionId, CinemaItem selectedItem) {
        if (personalCollections == null || !isCurrentSource()) return;
        String whenSubmitted = sourceKey;
        PersonalCollectionsStore.Collection existing = collectionId == null ? null
                : personalCollections.find(collectionId);
        if (collectionId != null && existing == null) return;
        Dialog dialog = newDialog();
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(CinemaUi.dp(this, 20f), CinemaUi.dp(this, 16f), CinemaUi.dp(this, 20f),
                CinemaUi.dp(this, 16f));
        panel.setBackground(CinemaUi.rounded(this, 0xFF231C25, 22));
        panel.addView(CinemaUi.text(this,
                collectionId == null ? "Créer une collection" : "Renommer la collection",
                20, Color.WHITE, true));
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setTextColor(Color.WHITE);
        name.setHintTextColor(0xFFC7BAC5);
        name.setHint("Nom de la collection");
        name.setContentDescription("Nom de la collection");
        name.setMinHeight(CinemaUi.dp(this, 48f));
        // Input is capped at 60 characters, the upper bound named in the error text below.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        if (existing != null) name.setText(existing.name);
        panel.addView(name, new LinearLayout.LayoutParams(-1, -2));
        TextView error = CinemaUi.text(this, "", 14, 0xFFF47F9E, false);
        error.setVisibility(View.GONE);
        panel.addView(error);
        MaterialButton save = CinemaUi.button(this,
                collectionId == null ? "Créer" : "Enregistrer", true);
        save.setMinHeight(CinemaUi.dp(this, 48f));
        save.setOnClickListener(v -> {
            // If the source changed since the dialog opened, it closes without saving.
            if (!whenSubmitted.equals(sourceKey) || !isCurrentSource()) {
                dialog.dismiss();
                return;
            }
            // create returns the new id, or null on failure, while rename returns a boolean.
            // Either failure shows the error and keeps the dialog open for another try.
            String created = collectionId == null
                    ? personalCollections.create(name.getText().toString()) : null;
            boolean saved = collectionId == null ? created != null
                    : personalCollections.rename(collectionId, name.getText().toString());
            if (!saved) {
                error.setText("Choisissez un nom différent, de 1 à 60 caractères.");
                error.setVisibility(View.VISIBLE);
                return;
            }
            // The item is only added to a newly created collection, not on rename; the collections
            // list then reopens.
            if (selectedItem != null && created != null) {
                personalCollections.toggle(created, selectedItem.key());
            }
            dialog.dismiss();
            render();
            showCollections(selectedItem);
        });
        panel.addView(save, new LinearLayout.LayoutParams(-1, -2));
        MaterialButton cancel = CinemaUi.button(this, "Annuler", false);
        cancel.setOnClickListener(v -> dialog.dismiss());
        panel.addView(cancel, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(panel);
        // Dismissing removes the dialog from dialogs, so rotation can resume once no other dialog
        // is open.
        dialog.setOnDismissListener(ignored -> {
            dialogs.remove(dialog);
            updateCarouselPlayback();
        });
        displayDialog(dialog, false);
    }

}
