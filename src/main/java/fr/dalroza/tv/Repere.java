/*
 * Builds and caches genre rankings for the movies of the activity's current catalog, together with
 * an AgentsBouquets report. It also adds search hints, entry buttons, detail text and a ranking
 * browser to an existing activity and its dialogs. Two single-thread executors split the work: io
 * runs FilmWeb syncs and asset loading, and work runs index builds and list ordering at background
 * priority, with results returned through runOnUiThread. The shared cache is the single Snapshot
 * in latest, matched by catalog identity, scope and two revision counters; badge, entry,
 * classification and describe only read it and never start a build. Activity state is read
 * reflectively through Style.field, and active() is rechecked around each background step so that
 * work for a finished activity or a replaced catalog is dropped.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Classements France et meilleures notes par genre. */
public final class Repere {
  /**
   * Single thread, so syncs and asset loads run one at a time in the order they were queued; each
   * job that needs an index hands that step to work.
   */
  static final ExecutorService io =
      Executors.newSingleThreadExecutor();
  /**
   * The factory wraps the task so that setThreadPriority runs inside the new thread, because it
   * applies to the calling thread; every index build and ordering job queued here runs one after
   * another at background priority.
   */
  static final ExecutorService work =
      Executors.newSingleThreadExecutor(task -> new Thread(() -> {
        android.os.Process.setThreadPriority(
            android.os.Process.THREAD_PRIORITY_BACKGROUND);
        task.run();
      }, "LF-classement"));
  /**
   * Elapsed-realtime milliseconds of the last warm that went ahead; 0 means none yet.
   */
  static volatile long lastWarm;
  /**
   * Volatile so UI-thread readers see a snapshot published from the work thread; every reader
   * copies it to a local first, so a concurrent replacement or clearing cannot change the fields
   * between its checks.
   */
  static volatile Snapshot latest;

  /**
   * Filled once in index and only published after all fields are set; source is weak, so a
   * collected catalog yields null and fails every identity check instead of being kept alive.
   */
  static final class Snapshot {
    WeakReference<CinemaCatalog> source;
    String scope;
    long revision;
    /**
     * Value of changed() taken before the build, compared against changed() on later calls.
     */
    long metadata;
    GenreFilms.Results result;
    AgentsBouquets.Report report;
  }

  /**
   * Catalog match is by identity, and scope must still equal the activity's sourceKey; any
   * exception, such as a failed reflective read or a null scope, counts as inactive.
   */
  static boolean active(Activity activity, CinemaCatalog catalog) {
    try {
      return !activity.isFinishing() && !activity.isDestroyed()
          && Style.field(activity, "catalog") == catalog
          && Foyer.scope(activity).equals(Style.field(activity, "sourceKey"));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Fetches provider genre sheets by calling the store's static snapshot reflectively with the
   * server and user read from sourceSession, then lets SeriesGenreCache.restore add to a copy; any
   * failure, including a missing class, yields an empty map, so index still builds without sheets.
   */
  static Map<String, String> sheets(
      Activity activity, CinemaCatalog catalog) {
    try {
      Object session = Style.field(activity, "sourceSession");
      Method method = Class.forName("fr.dalroza.tv.data.repository.ProviderGenreStore")
          .getMethod("snapshot", Context.class, String.class, String.class);
      Map<String, String> source = (Map<String, String>) method.invoke(
          null, activity, Antenne.read(session, "getServer"),
          Antenne.read(session, "getUser"));
      // Copy so restore writes into a private map rather than into the map the store returned.
      Map<String, String> merged = new HashMap<>(source);
      SeriesGenreCache.restore(activity, catalog, Antenne.read(session, "getServer"),
          Antenne.read(session, "getUser"), merged);
      return merged;
    } catch (Exception ignored) {
      return Collections.emptyMap();
    }
  }

  /**
   * Sum of the two revision counters, only ever compared for equality with a stored value; for
   * example 3 and 5 give 8. If the reflective call fails, the whole result is 0, not just the
   * store's part.
   */
  static long changed() {
    try {
      return SeriesGenreCache.revision + (Long) Class
          .forName("fr.dalroza.tv.data.repository.ProviderGenreStore")
          .getMethod("revision").invoke(null);
    } catch (Exception ignored) {
      return 0L;
    }
  }

  /**
   * Returns the cached report when catalog, FilmWeb.revision and changed() all match; otherwise it
   * rebuilds through index. index publishes only while the activity is active and the thread is
   * not interrupted, so an unpublished rebuild surfaces here as CancellationException.
   */
  static AgentsBouquets.Report analysis(Activity activity, CinemaCatalog catalog) {
    Snapshot cached = latest;
    if (cached != null && cached.source.get() == catalog
        && cached.revision == FilmWeb.revision && cached.metadata == changed()
        && cached.report != null) return cached.report;
    index(activity, catalog, null);
    cached = latest;
    if (cached == null || cached.source.get() != catalog || cached.report == null)
      throw new CancellationException();
    return cached.report;
  }

  /**
   * Read-only: empty string when there is no report for the activity's current catalog or on any
   * failure; callers test the result with isEmpty.
   */
  static String classification(Activity activity, CinemaItem item) {
    try {
      Snapshot cached = latest;
      if (cached == null || cached.report == null
          || cached.source.get() != Style.field(activity, "catalog")) return "";
      return cached.report.display(item);
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Synchronized on the class, so only one full build runs at a time; a second caller waits and
   * then usually finds the fresh snapshot. The category call re-enters this reentrant monitor
   * through the recursive call.
   */
  static synchronized GenreFilms.Results index(
      Activity activity, CinemaCatalog catalog, CinemaCatalog.Category category) {
    if (category != null) {
      // Category results are never cached; each call filters them again from the full movie index.
      GenreFilms.Results all = index(activity, catalog, null);
      GenreFilms.Results filtered = new GenreFilms.Results();
      for (CinemaItem item : catalog.items(category)) {
        GenreFilms.Entry entry = all.ids.get(item.key());
        // put returns null only for a key seen for the first time, so an item listed twice in the
        // category enters the ordered list once; items missing from the full index, such as
        // non-movies, are skipped.
        if (entry != null && filtered.ids.put(item.key(), entry) == null){
        filtered.all.add(entry);}
      }
      return filtered;
    }
    String scope = Foyer.scope(activity);
    // Blocking sync on the calling thread, so FilmWeb.revision is read only after its first load.
    if (!FilmWeb.ready) FilmWeb.sync(activity.getApplicationContext(), -1, false, false);
    long revision = FilmWeb.revision;
    long metadata = changed();
    Snapshot cached = latest;
    // A hit needs the same catalog object, the same scope and unchanged FilmWeb and metadata
    // revisions.
    if (category == null && cached != null && cached.source.get() == catalog
        && cached.scope.equals(scope) && cached.revision == revision
        && cached.metadata == metadata)
      return cached.result;
    // Clears the stale snapshot before the long rebuild so readers show nothing rather than
    // outdated data; the identity check avoids wiping a snapshot that another thread has just
    // published.
    if (cached != null && latest == cached) latest = null;
    // Loaded from assets at most until it succeeds; failures are swallowed and the build goes on.
    if (!GenreReference.ready()) {
      try {
        GenreReference.initialize(activity.getAssets().open("reference114.bin"));
      } catch (Exception ignored) {
      }
    }
    Map<String, String> sheets = sheets(activity, catalog);
    Map metadataMap = FilmWeb.books;
    GenreFilms.Results result = GenreFilms.build(catalog,
        catalog.items("MOVIE"), sheets, metadataMap);
    // Cancel check for the report, true once the thread is interrupted or the activity is
    // finishing or destroyed.
    AgentsBouquets.Report report = AgentsBouquets.run(catalog, sheets, metadataMap,
        () -> Thread.currentThread().isInterrupted() || activity.isDestroyed()
            || activity.isFinishing());
    // Publishes only for a still-active catalog and an uninterrupted build; otherwise the result
    // goes back to the caller uncached. revision and metadata were read before the build, so a
    // change during it leaves the snapshot stale and the next call rebuilds.
    if (category == null && active(activity, catalog) && !Thread.currentThread().isInterrupted()){
    Snapshot next = new Snapshot();
    next.source = new WeakReference<>(catalog);
    next.scope = scope;
    next.revision = revision;
    next.metadata = metadata;
    next.result = result;
    next.report = report;
    latest = next;}
    return result;
  }

  /**
   * Cache lookup only, never a build: null for non-movies, when no snapshot exists, when the
   * snapshot is for another catalog, or on a reflective failure.
   */
  static GenreFilms.Entry entry(Activity activity, CinemaItem item) {
    if (!"MOVIE".equals(item.type)) return null;
    try {
      Snapshot cached = latest;
      if (cached == null || cached.source.get() != Style.field(activity, "catalog"))
        return null;
      return cached.result.ids.get(item.key());
    } catch (Exception ignored) {
      return null;
    }
  }

  static String badge(Activity activity, CinemaItem item) {
    GenreFilms.Entry entry = entry(activity, item);
    if (entry == null) return "";
    // lang is tested as bits in Page.draw (1, 2, or 3 for both); 3 gets a combined label. Example:
    // rating 7.46 with lang 3 gives "★ 7,5  VF+ST", with the French decimal comma. A rating of 0
    // or less drops the star part.
    String language = entry.lang == 3 ? "VF+ST" : GenreFilms.version(entry.lang);
    return (entry.rating() > 0
        ? String.format(Locale.FRANCE, "★ %.1f  ", entry.rating()) : "")
        + language;
  }

  /**
   * Best-effort preload queued from the UI. It returns early for an inactive or empty catalog, and
   * drops a snapshot held for some other catalog.
   */
  static void warm(Activity activity) {
    try {
      CinemaCatalog catalog = (CinemaCatalog) Style.field(activity, "catalog");
      if (catalog == null || !active(activity, catalog) || catalog.size() == 0)
        return;
      Snapshot cached = latest;
      if (cached != null && cached.source.get() != catalog) latest = null;
      // On TV devices with 20000 or more items, or a max heap of 192 MiB (201326592 bytes) or
      // less, nothing is preloaded; readers stay empty until a search or a Page builds the index.
      if (Style.tv(activity) && (catalog.size() >= 20_000
          || Runtime.getRuntime().maxMemory() <= 192L * 1024 * 1024)){
      return;}
      long now = SystemClock.elapsedRealtime();
      // Debounce: within 30 s of the last warm and with this catalog already cached, nothing is
      // queued. Example: a warm at 100000 ms skips calls at 120000 ms but lets one at 131000 ms
      // through.
      if (lastWarm > 0 && now - lastWarm < 30_000 && cached != null
          && cached.source.get() == catalog) return;
      // Recorded before queuing, yet it only suppresses later calls once a snapshot for this
      // catalog exists.
      lastWarm = now;
      // Order on io: reference data, then a quick sync if FilmWeb is not ready, then a first index
      // on work from local data, then a second sync with the third argument true, then another
      // index. The second build reuses the cache unless that sync changed a revision.
      io.execute(() -> {
        try {
          if (!active(activity, catalog)) return;
          if (!GenreReference.ready()) {
            GenreReference.initialize(activity.getAssets().open("reference114.bin"));
          }
          if (!FilmWeb.ready){
          FilmWeb.sync(activity.getApplicationContext(), -1, false, false);}
          work.execute(() -> {
            try {
              if (active(activity, catalog)) index(activity, catalog, null);
            } catch (Exception ignored) {
            }
          });
          // Blocks the io thread while the first index may already be running on work.
          FilmWeb.sync(activity.getApplicationContext(), -1, true, false);
          if (!active(activity, catalog)) return;
          work.execute(() -> {
            try {
              if (active(activity, catalog)) index(activity, catalog, null);
            } catch (Exception error) {
              Style.warning("index", error);
            }
          });
        } catch (Exception error) {
          Style.warning("classements", error);
        }
      });
    } catch (Exception error) {
      Style.warning("films", error);
    }
  }

  /**
   * Order: a non-null Groupes.query result wins; a movie or untyped query that parses as smart is
   * answered from the full index, which may be built right here on the calling thread; anything
   * else falls back to catalog.search. An exception returns an empty list, not the fallback.
   */
  public static List<CinemaItem> search(Activity activity, CinemaCatalog catalog,
      String text, String type, Set<String> kinds) {
    try {
      if (active(activity, catalog) && text != null){
      List<CinemaItem> groups = Groupes.query(activity, catalog, text, type, kinds);
      if (groups != null) return groups;}
      if (type == null || "MOVIE".equals(type)) {
        RequeteFilm query = RequeteFilm.parse(text);
        if (query.smart && active(activity, catalog)) {
          // A search whose thread has been interrupted returns empty before starting a possibly
          // long build.
          if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
          return query.select(catalog, index(activity, catalog, null), kinds);
        }
      }
    } catch (Exception error) {
      Style.warning("recherche de films", error);
      return Collections.emptyList();
    }
    return catalog.search(text, type, kinds);
  }

  /**
   * current must not be null; bar passes the trimmed field text. With text such as "tom", four
   * suffixed variants like "tom VF" are listed before the fixed presets.
   */
  static void guided(
      Activity activity, EditText field, String current) {
    Foyer.Pane pane = new Foyer.Pane(activity, "Recherche guidée");
    pane.note("Choisis un exemple ou un critère. Tu peux ensuite ajouter "
        + "un titre ou une année dans la barre.");
    if (!current.isEmpty()) {
      for (String suffix: new String[] {"VF", "VOSTFR", "meilleures notes", "tendances"}){
      pane.add(current + " " + suffix, () -> apply(field, current + " " + suffix));}
    }
    for (String preset: new String[] {
      "Tendances", "Meilleures notes", "Comédie VF", "Action VOSTFR",
      "Thrillers les mieux notés", "Science-fiction VF", "Animation VOSTFR"
    }){
    pane.add(preset, () -> apply(field, preset));}
    pane.show();
  }

  /**
   * Cursor goes to the end so the user can append a title or year, and focus returns to the field.
   */
  static void apply(EditText field, String text) {
    field.setText(text);
    field.setSelection(field.length());
    field.requestFocus();
  }

  /**
   * Sets the hint, then adds a guided-search button as the first child of the row holding
   * btnCategories; the "lf-guided" tag makes later calls return early instead of adding a
   * duplicate.
   */
  static void bar(Activity activity, EditText field) {
    String base = Style.tv(activity)
        ? "Titre, bouquet, comédie VF 2024, top action…"
        : "Titre, genre, VF, année…";
    field.setHint(base);
    field.setContentDescription(
        "Rechercher un titre, un bouquet ou un genre. Exemple, comédie VF 2024.");
    try {
      Object binding = Style.field(activity, "binding");
      LinearLayout parent = (LinearLayout)
          ((View) Style.field(binding, "btnCategories")).getParent();
      if (parent.findViewWithTag("lf-guided") != null) return;
      TextView guide = Style.label(activity, Style.tv(activity)
          ? "Recherche guidée" : "Guidée", 13, true);
      guide.setContentDescription("Recherche guidée");
      guide.setTag("lf-guided");
      guide.setFocusable(true);
      guide.setGravity(Gravity.CENTER);
      guide.setTextColor(0xffffd6e4);
      guide.setBackground(Style.focus(activity, 0xff361b2c, 0xff5e2a41, 11, 0xffff2857));
      guide.setOnClickListener(v -> guided(activity, field,
          field.getText().toString().trim()));
      guide.setMaxLines(2);
      guide.setPadding(Style.dp(activity, 3), 0, Style.dp(activity, 3), 0);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          Style.dp(activity, Style.tv(activity) ? 157 : 82),
          Style.dp(activity, 43));
      parent.addView(guide, 0, params);
      // Runs on every layout pass of the row: the button is visible only on MOVIE or HOME pages
      // and when the row is at least 292 dp wide, and setVisibility is called only when the state
      // actually changes.
      parent.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
        try {
          String page = (String) Style.field(activity, "page");
          boolean visible = ("MOVIE".equals(page)
              || "HOME".equals(page))
              && parent.getWidth() >= Style.dp(activity, 292);
          int state = visible ? View.VISIBLE : View.GONE;
          if (guide.getVisibility() != state) guide.setVisibility(state);
        } catch (Exception ignored) {
        }
      });
    } catch (Exception error) {
      Style.warning("guide recherche", error);
    }
  }

  /**
   * Depth-first, pre-order search, the view itself included: horizontal layouts are descended
   * into, and the first vertical LinearLayout found is returned. Null when none exists or the view
   * is null.
   */
  static LinearLayout root(View view) {
    if (view instanceof LinearLayout) {
      LinearLayout layout = (LinearLayout) view;
      if (layout.getOrientation() == LinearLayout.VERTICAL) return layout;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        LinearLayout found = root(group.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * A null category adds nothing; insert also returns when no vertical layout was found.
   */
  public static void attach(Activity activity, Dialog dialog,
      CinemaCatalog.Category category) {
    if (category == null) return;
    try {
      View content = dialog.findViewById(android.R.id.content);
      insert(activity, dialog, root(content), category);
    } catch (Exception error) {
      Style.warning("classements", error);
    }
  }

  /**
   * Adds the uncategorized entry button only on the four listed pages; a null page throws, and the
   * error is logged.
   */
  public static void bouquets(Activity activity, Dialog dialog, LinearLayout layout) {
    try {
      String page = (String) Style.field(activity, "page");
      if (page.equals("MOVIE") || page.equals("LIVE")
          || page.equals("SERIES") || page.equals("HOME")){
      insert(activity, dialog, layout, null);}
    } catch (Exception error) {
      Style.warning("genres", error);
    }
  }

  /**
   * Adds a button that opens Page for movies, or Groupes.open for any other type. HOME resolves to
   * MOVIE if the catalog has movies, else SERIES if it has series, else LIVE.
   */
  static void insert(Activity activity, Dialog dialog,
      LinearLayout layout, CinemaCatalog.Category category) throws Exception {
    CinemaCatalog catalog = (CinemaCatalog) Style.field(activity, "catalog");
    if (layout == null || catalog == null || !active(activity, catalog)
        || catalog.size() == 0) return;
    String type = category == null
        ? (String) Style.field(activity, "page") : category.type;
    if (type.equals("HOME")) {
      type = !catalog.items("MOVIE").isEmpty()? "MOVIE"
          : (catalog.items("SERIES").isEmpty()
          ? "LIVE" : "SERIES");
    }
    boolean movies = "MOVIE".equals(type);
    TextView open = Style.label(activity, movies
        ? "Genres et classements   ·   VF / VOSTFR     ›"
        : Groupes.kind(type) + " par catégorie     ›", 14, true);
    open.setGravity(Gravity.CENTER);
    open.setTextColor(0xffffebf2);
    open.setFocusable(true);
    open.setContentDescription(movies
        ? "Genres et classements"
        : Groupes.kind(type) + " par catégorie");
    open.setBackground(Style.focus(activity, 0xff3d1a2b, 0xff62243e, 11,
        0xffff2857));
    // Effectively final copy for the click lambda, since type may be reassigned above.
    String pageType = type;
    open.setOnClickListener(v -> {
      // Rechecked at click time, because the catalog may have changed or the dialog may have
      // closed since the button was added.
      if (!active(activity, catalog) || !dialog.isShowing()) return;
      if (movies) new Page(activity, catalog, category).show();
      else Groupes.open(activity, catalog, category, pageType);
    });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Style.dp(activity, 43));
    params.setMargins(0, Style.dp(activity, 3), 0, Style.dp(activity, 5));
    // Placed after the first existing child, or first in an empty layout.
    layout.addView(open, Math.min(1, layout.getChildCount()), params);
  }

  /**
   * Non-movies get only the classification text. Movies use the cached entry, falling back to a
   * one-item build, then show the version, labels or classification, rating and rank.
   */
  public static void describe(Activity activity, LinearLayout layout,
      CinemaItem item) {
    try {
      if (!"MOVIE".equals(item.type)) {
        String computed = classification(activity, item);
        if (!computed.isEmpty()){
        layout.addView(Style.label(activity, computed, 14, true));}
        return;
      }
      GenreFilms.Entry entry = entry(activity, item);
      if (entry == null) {
        CinemaCatalog catalog = (CinemaCatalog) Style.field(activity,
            "catalog");
        if (catalog != null && active(activity, catalog)){
        // Quick entry for this item alone, built without provider sheets and never stored.
        entry = GenreFilms.build(catalog, Collections.singletonList(item),
            Collections.<String, String>emptyMap(),
            FilmWeb.books).ids.get(item.key());}
      }
      if (entry == null) {
        String computed = classification(activity, item);
        if (!computed.isEmpty()){
        layout.addView(Style.label(activity, computed, 14, true));}
        return;
      }
      String computed = classification(activity, item);
      // Example: with no classification this gives the version label, a separator and
      // GenreFilms.labels(entry); a positive rating adds a second line, and a positive place(-1)
      // adds a "N° n" line.
      String info = GenreFilms.version(entry.lang) + "   ·   "
          + (computed.isEmpty() ? GenreFilms.labels(entry) : computed);
      if (entry.rating() > 0){
      info += String.format(Locale.FRANCE,
          "\n★ %.1f / 10   IMDb via Cinemeta", entry.rating());}
      if (entry.place(-1) > 0){
      info += "\nN° " + entry.place(-1) + "   iTunes France";}
      TextView text = Style.label(activity, info, 14, true);
      text.setSingleLine(false);
      text.setTextColor(0xfff9d1e2);
      text.setPadding(0, Style.dp(activity, 6), 0, Style.dp(activity, 7));
      layout.addView(text);
    } catch (Exception error) {
      Style.warning("fiche genre", error);
    }
  }

  /**
   * Genre ranking browser in a Foyer pane. language is a bitmask starting at 3 (both versions),
   * selected is a genre index with -1 for all genres, stamp holds the source-time line, and expand
   * shows the extra genres.
   */
  static final class Page {
    final Activity activity;
    final CinemaCatalog catalog;
    final CinemaCatalog.Category group;
    final Foyer.Pane panel;
    LinearLayout options;
    TextView status;
    int language = 3;
    int selected = -1;
    GenreFilms.Results result;
    String stamp = "";
    boolean expand;
    /**
     * Bumped by load, by the network download and by dismissal, all on the UI thread; async
     * callbacks capture it and give up once it has moved on. Volatile because the background
     * threads read it.
     */
    volatile int generation;

    Page(Activity activity, CinemaCatalog catalog,
        CinemaCatalog.Category group) {
      this.activity = activity;
      this.catalog = catalog;
      this.group = group;
      this.panel = new Foyer.Pane(activity, group == null
          ? "Films par genre" : group.title);
    }

    /**
     * Builds the version toggles in the order 3, 1, 2, the status line and the options box, shows
     * the pane, then starts the first load and a 15-minute refresh; dismissal bumps generation to
     * discard work in flight and cancels the refresh.
     */
    void show() {
      LinearLayout versions = new LinearLayout(activity);
      panel.box.addView(versions);
      for (int value: new int[] {3, 1, 2}) {
        TextView version = Style.label(activity,
            value == 3 ? "VF + VOSTFR" : GenreFilms.version(value), 13, true);
        version.setGravity(Gravity.CENTER);
        version.setFocusable(true);
        version.setOnClickListener(v -> {
          language = value;
          update(versions);
          draw();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
            Style.dp(activity, 43), value == 3 ? 1.4f : 1);
        params.setMargins(Style.dp(activity, 2), 0, Style.dp(activity, 2), 0);
        versions.addView(version, params);
      }
      update(versions);

      status = Style.label(activity,
          "Chargement du catalogue…", 13, false);
      status.setSingleLine(false);
      status.setTextColor(0xffc7c7d0);
      status.setPadding(0, Style.dp(activity, 10), 0, Style.dp(activity, 5));
      panel.box.addView(status);
      options = new LinearLayout(activity);
      options.setOrientation(LinearLayout.VERTICAL);
      panel.box.addView(options);
      panel.show();

      // Runs after panel.show, because draw and the async callbacks require panel.win.isShowing().
      load(-1, false);
      Runnable refresh = new Runnable() {
        @Override public void run() {
          if (alive()) {
            load(selected, false);
            // Reposts itself only while alive, so the chain also ends when the catalog goes
            // inactive.
            status.postDelayed(this, 15L * 60 * 1000);
          }
        }
      };
      status.postDelayed(refresh, 15L * 60 * 1000);
      panel.win.setOnDismissListener(d -> {
        generation++;
        status.removeCallbacks(refresh);
      });
    }

    boolean alive() {
      return panel.win.isShowing() && active(activity, catalog);
    }

    /**
     * Child i must match value i of {3, 1, 2}, the order in which show added the toggles.
     */
    void update(LinearLayout versions) {
      for (int i = 0; i < 3; i++) {
        boolean current = language == new int[] {3, 1, 2}[i];
        TextView version = (TextView) versions.getChildAt(i);
        version.setSelected(current);
        version.setBackground(Style.focus(activity,
            current ? 0xffa4194b : 0xff252833,
            current ? 0xffbd295a : 0xff54243b, 12, 0xffff2857));
      }
    }

    /**
     * Existing results are redrawn at once with a refresh note, so the list stays usable; with no
     * results yet, a local index is queued for a first display. In both cases a sync for this
     * genre runs on io, followed by an index on work that replaces result and stamp. force is
     * passed to the sync.
     */
    void load(int genre, boolean force) {
      selected = genre;
      final int token = ++generation;
      status.setText((genre < 0 ? "Classements" : name(genre))
          + "   ·   Actualisation…");
      options.removeAllViews();
      if (result != null) {
        draw();
        // Appended because draw has just rewritten status.
        status.append("\nActualisation…");
      } else {
        work.execute(() -> {
          try {
            // Drops a job queued for a load that has since been superseded.
            if (!active(activity, catalog) || token != generation){
            return;}
            GenreFilms.Results local = index(activity, catalog, group);
            activity.runOnUiThread(() -> {
              // The local build fills only an empty page, so it never overwrites a result that is
              // already there.
              if (alive() && token == generation && result == null) {
                result = local;
                stamp = "Actualisation des sources Internet…";
                draw();
              }
            });
          } catch (Exception ignored) {
          }
        });
      }
      io.execute(() -> {
        if (!active(activity, catalog) || token != generation) return;
        try {
          FilmWeb.State state = FilmWeb.sync(
              activity.getApplicationContext(), genre, true, force);
          work.execute(() -> {
            try {
              if (!active(activity, catalog) || token != generation){
              return;}
              GenreFilms.Results local = index(activity, catalog, group);
              activity.runOnUiThread(() -> {
                if (!alive() || token != generation){
                return;}
                result = local;
                // state.fr and state.notes are times shown through time(), where 0 becomes a dash;
                // state.old adds a cached-data note.
                stamp = "iTunes France  " + time(state.fr)
                    + "    ·    IMDb via Cinemeta  " + time(state.notes)
                    + (state.old ? "  ·  en cache" : "");
                draw();
              });
            } catch (Exception failed) {
              failed(token);
            }
          });
        } catch (Exception failed) {
          failed(token);
        }
      });
    }

    /**
     * Shown only for the current load; the retry button reloads the same genre with force set.
     */
    void failed(int token) {
      activity.runOnUiThread(() -> {
        if (alive() && token == generation) {
          status.setText("Classement indisponible.");
          button("Réessayer", () -> load(selected, true));
        }
      });
    }

    /**
     * Epoch milliseconds formatted as day/month hour:minute in the default time zone; 0 means no
     * time known.
     */
    String time(long value) {
      return value == 0 ? "—"
          : new SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE)
          .format(new Date(value));
    }

    /**
     * Valid values run from -1 to LABELS.length; the last one is the extra bucket for films whose
     * genre is still unknown.
     */
    String name(int genre) {
      return genre < 0 ? "Tous les genres"
          : genre == GenreFilms.LABELS.length ? "Genre à préciser"
          : GenreFilms.LABELS[genre];
    }

    /**
     * Appends to options, so the order of button and message calls in draw is the on-screen order;
     * clicks do nothing once the page is no longer alive.
     */
    TextView button(String text, Runnable action) {
      TextView view = Style.label(activity, text, 15, true);
      view.setFocusable(true);
      view.setSingleLine(false);
      view.setGravity(Gravity.CENTER_VERTICAL);
      view.setPadding(Style.dp(activity, 13), Style.dp(activity, 8),
          Style.dp(activity, 10), Style.dp(activity, 8));
      view.setMinHeight(Style.dp(activity, 46));
      view.setBackground(Style.focus(activity, 0xff212431, 0xff51253a,
          11, 0xffff2857));
      view.setOnClickListener(v -> {
        if (alive()){
        action.run();}
      });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      params.topMargin = Style.dp(activity, 5);
      options.addView(view, params);
      return view;
    }

    /**
     * Counts only entries sharing a bit with language: with language 1, entries with lang 1 or 3
     * count and lang 2 does not. total, topCount and rated cover the selected genre; with -1,
     * counts also tallies every bucket, the unknown one included.
     */
    void draw() {
      if (!alive() || result == null){
      return;}
      options.removeAllViews();
      int genres = GenreFilms.LABELS.length + 1;
      int[] counts = new int[genres];
      int total = 0;
      int topCount = 0;
      int rated = 0;
      for (GenreFilms.Entry entry: result.all) {
        if ((entry.lang & language) == 0) continue;
        if (entry.has(selected)) {
          total++;
          if (entry.place(selected) > 0){
          topCount++;}
          if (entry.rating() > 0){
          rated++;}
        }
        if (selected == -1) {
          for (int i = 0; i < genres; i++){
          if (entry.has(i)){
          counts[i]++;}}
        }
      }

      // Example: 1 gives "1 film", while 0 or 12 gives "films".
      status.setText(name(selected) + "   ·   " + total
          + " film" + (total == 1 ? "" : "s") + "\n" + stamp);

      if (selected != -1){
      button("‹    Tous les genres", () -> load(-1, false));}
      if (total == 0){
      message("Aucun film correspondant avec une version VF ou VOSTFR indiquée.");}
      if (total > 0) {
        // Sort codes 0, 1 and 2 go to Results.ordered; a zero count greys the button, and clicking
        // it shows a toast.
        choice("Tendances France", 0, topCount);
        choice("Meilleures notes", 1, rated);
        choice("Tous les films", 2, total);
      }

      if (selected == -1) {
        button(group == null ? "Catégories des films et suggestions"
                : "Analyse de ce bouquet",
            () -> Groupes.open(activity, catalog, group, "MOVIE"));
        if (group == null) {
          for (String type: new String[] {
            "SERIES", "LIVE"
          }){
          if (!catalog.items(type).isEmpty()){
          button(Groupes.kind(type) + " par catégorie     ›",
              () -> Groupes.open(activity, catalog, null, type));}}
        }
      }

      if (selected == -1 && total > 0) {
        message("Choisis un genre pour consulter ses deux classements.");
        // One button per genre that has at least one film in the current language.
        for (int i = 0; i < genres; i++) {
          if (counts[i] <= 0){
          continue;}
          final int genre = i;
          button(name(i) + "     ·     " + counts[i] + "     ›",
              () -> load(genre, false)).setContentDescription(name(i));
        }
      }

      if (selected == -1) {
        button("Compléter les genres en ligne", this::complete);
        button("Sources des catégories", () -> {
          Foyer.Pane notes = new Foyer.Pane(activity, "Sources des catégories");
          notes.note("Les genres proviennent des fiches du fournisseur, "
              + "des répertoires TV et radio et des correspondances avec les bases cinéma. "
              + "Les suggestions restent séparées.");
          notes.note("Pour profiter des identifiants de films sur un ancien catalogue, "
              + "actualise tes bouquets. Les fiches sont comparées sur ton appareil.");
          notes.note("Wikidata · CC0. Répertoires IPTV-org et Radio Browser. "
              + "Données de classement iTunes France et Cinemeta.");
          notes.note("Base dérivée de Full TMDB Movies Dataset, moviedatauser · ODC-By 1.0\n"
              + "https://www.kaggle.com/datasets/moviedatauser"
              + "/tmdb-movies-dataset-2023-930k-movies\n"
              + "https://opendatacommons.org/licenses/by/1-0/");
          notes.note("Cette version utilise un instantané de données TMDB "
              + "fourni par moviedatauser. TMDB ne soutient ni ne certifie cette application.");
          notes.show();
        });
        // Collapsed by default; when expanded, it lists genres with no matching film that still
        // have an online source, a non-empty CM value or a positive FR value, so they can be
        // loaded.
        if (!expand) {
          button("Explorer les autres genres", () -> {
            expand = true;
            draw();
          });
        } else {
          for (int i = 0; i < GenreFilms.LABELS.length; i++){
          if (counts[i] == 0
              && (GenreFilms.CM[i].length() > 0 || GenreFilms.FR[i] > 0)){
          final int genre = i;
          button(name(i) + "     ·     Vérifier en ligne",
              () -> load(genre, false));}}
        }
      }
      button("Actualiser les classements", () -> load(selected, true));
      message("Tendances du classement iTunes France. Notes IMDb via Cinemeta. "
          + "Les films sans correspondance Internet restent accessibles dans "
          + "Tous les films. Langues déclarées par le fournisseur.");
    }

    /**
     * After confirmation and a connectivity check, it takes a new token and calls
     * FilmWeb.supplement for each genre in order on io, posting progress to status; the finally
     * block reloads all genres if the token is still current.
     */
    void complete() {
      if (!alive()){
      return;}
      Foyer.Pane choice = new Foyer.Pane(activity, "Compléter les genres");
      choice.note("Télécharger les classements publics par genre. "
          + "Une connexion Wi-Fi est conseillée. Seuls les genres sont demandés. "
          + "Aucun titre de ta liste n’est transmis. Reviens en arrière pour arrêter.");
      choice.add("Charger sur ce réseau", () -> {
        if (!alive()){
        return;}
        if (!FilmWeb.online(activity)) {
          Foyer.toast(activity, "Connexion indisponible.");
          return;
        }
        final int token = ++generation;
        options.removeAllViews();
        status.setText("Chargement des classements publics…");
        io.execute(() -> {
          try {
            // Rechecked before each genre, so dismissing the pane or losing the connection stops
            // the loop between downloads, not during one.
            for (int i = 0; i < GenreFilms.LABELS.length
                && token == generation && active(activity, catalog)
                && FilmWeb.online(activity); i++) {
              final int index = i;
              activity.runOnUiThread(() -> {
                if (alive() && token == generation) {
                  status.setText("Classements publics   ·   "
                      + (index + 1) + "/" + GenreFilms.LABELS.length
                      + "\n" + GenreFilms.LABELS[index]);
                }
              });
              FilmWeb.supplement(activity.getApplicationContext(), i);
            }
          } finally {
            activity.runOnUiThread(() -> {
              if (alive() && token == generation){
              load(-1, false);}
            });
          }
        });
      });
      choice.show();
    }

    void message(String text) {
      TextView view = Style.label(activity, text, 13, false);
      view.setSingleLine(false);
      view.setTextColor(0xffbfc2d0);
      view.setPadding(0, Style.dp(activity, 13), 0, Style.dp(activity, 4));
      options.addView(view);
    }

    /**
     * On click it captures genre, language, token and result, orders the entries on work, then
     * calls the activity's private showAll(String, List) reflectively. The title is "Genre · name"
     * for a single genre, or just name for all genres.
     */
    void choice(String name, int sort, int total) {
      TextView view = button(name + "     ·     " + total
          + (total > 0 ? "     ›" : ""), () -> {
        if (total == 0) {
          Foyer.toast(activity, "Aucun film correspondant dans cette source. "
              + "Consulte Tous les films.");
          return;
        }
        final int genre = selected;
        final int language = this.language;
        final int token = generation;
        // Ordering runs on this captured result, not on whatever result holds once the job starts.
        final GenreFilms.Results snapshot = result;
        work.execute(() -> {
          List<CinemaItem> items = new ArrayList<>();
          for (GenreFilms.Entry entry: snapshot.ordered(genre, sort, language)){
          items.add(entry.film);}
          activity.runOnUiThread(() -> {
            // The list is discarded if the page closed or reloaded, or if the language or genre
            // changed while it was being ordered.
            if (!alive() || token != generation || language != this.language
                || genre != selected) return;
            try {
              Method method = activity.getClass().getDeclaredMethod(
                  "showAll", String.class, List.class);
              method.setAccessible(true);
              method.invoke(activity, genre >= 0
                  ? name(genre) + " · " + name : name, items);
            } catch (Exception error) {
              Style.warning("grille", error);
              Foyer.toast(activity, "Ouverture impossible.");
            }
          });
        });
      });
      view.setContentDescription(name);
      if (total == 0) view.setTextColor(0xffabaeba);
    }
  }
}
