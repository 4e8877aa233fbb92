/*
 * Builds the cards for cinema rows and grids, which are either 2:3 posters or 16:9 live tiles,
 * plus a resume row of 16:9 cards with a progress bar underneath. Static sizing helpers compute
 * card width, label and margin heights so that callers such as rowHeight and resumeRowHeight can
 * size a row before any card exists, using the same values onCreateViewHolder applies. update
 * swaps the item list and the selected live key, then dispatches a diff or a full refresh.
 * onBindViewHolder fills the text, progress, artwork and listeners for each position.
 * onViewRecycled undoes the per-bind visual state.
 */
package fr.dalroza.tv.ui.portal.cinema;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import fr.dalroza.tv.R;
import fr.dalroza.tv.Style;
import fr.dalroza.tv.ui.common.TvConfirmKey;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.tv.TvLayout;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CinemaCardsAdapter extends RecyclerView.Adapter<CinemaCardsAdapter.Holder> {
    /**
     * Callbacks for card actions; info and more fall back to open unless the caller overrides
     * them.
     */
    public interface Listener { void open(CinemaItem item); default void info(CinemaItem item) { open(item); } default void more(CinemaItem item) { open(item); } }

    private final Listener listener;
    private List<CinemaItem> items;
    private final boolean grid, resumeRow;
    /**
     * Key of the highlighted live item; binding only marks an item selected when it is LIVE and
     * its key matches.
     */
    private String selectedKey;
    /**
     * Case-insensitive: S plus 1–3 digits, optional whitespace, then E plus 1–4 digits, as whole
     * words, so "s01e05" and "S1 E12" both match.
     */
    private static final Pattern EPISODE_CODE = Pattern.compile("(?i)\\b(S[0-9]{1,3})\\s*(E[0-9]{1,4})\\b");
    public CinemaCardsAdapter(List<CinemaItem> items, Listener listener, boolean grid) { this(items, listener, grid, false, null); }
    public CinemaCardsAdapter(List<CinemaItem> items, Listener listener, boolean grid, boolean upgrade, String selectedKey) { this(items, listener, grid, upgrade, selectedKey, false); }
    /**
     * Stable ids are enabled here, before any observer is attached, because RecyclerView rejects
     * that change once the adapter has observers.
     */
    CinemaCardsAdapter(List<CinemaItem> items, Listener listener, boolean grid, boolean upgrade, String selectedKey, boolean resumeRow) {
        setHasStableIds(true); this.items = items; this.listener = listener; this.grid = grid; this.selectedKey = selectedKey;
        this.resumeRow = resumeRow;
    }
    @Override public long getItemId(int position) { return stableKey(items.get(position).key()); }
    /**
     * 64-bit FNV-1a over the key's chars, giving equal ids for equal keys across list updates; -1
     * is remapped to 0 because RecyclerView reserves -1 as NO_ID.
     */
    static long stableKey(String value) { long hash = 0xCBF29CE484222325L; for (int index = 0; index < value.length(); index++) hash = (hash ^ value.charAt(index)) * 0x100000001B3L; return hash == -1L ? 0L : hash; }

    /**
     * Returns at once when both the list instance and the selection are unchanged. Otherwise the
     * new list and selection are stored before dispatching, so the rebinds triggered by the
     * dispatch read the new values.
     */
    public void update(List<CinemaItem> next, String selectedKey) {
        List<CinemaItem> old = items; String previousSelection = this.selectedKey; if (old == next && Objects.equals(previousSelection, selectedKey)) return;
        // Very large grids skip DiffUtil and refresh at once.
        if (grid && Math.max(old.size(), next.size()) > 4096) {
            items = next; this.selectedKey = selectedKey;
            // Only refreshes when list content or selection actually differs, using List.equals on
            // the two lists.
            if (!old.equals(next) || !Objects.equals(previousSelection, selectedKey)) notifyDataSetChanged();
            return;
        }
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            public int getOldListSize() { return old.size(); } public int getNewListSize() { return next.size(); }
            // Matching is by key, and moves are not detected (the false flag below), so a
            // reordered item is reported as a remove plus an insert.
            public boolean areItemsTheSame(int oldItem, int newItem) { return old.get(oldItem).key().equals(next.get(newItem).key()); }
            public boolean areContentsTheSame(int oldItem, int newItem) {
                CinemaItem left = old.get(oldItem);
                // Identity check: a new CinemaItem instance with the same key counts as changed
                // content and is rebound.
                if (left != next.get(newItem)) return false;
                // Only live rows whose selection state changed need a rebind.
                if (!"LIVE".equals(left.type) || Objects.equals(previousSelection, selectedKey)) return true;
                // Example: selection moves from "a" to "b"; live items "a" and "b" return false
                // and rebind to update their frame, while live item "c" keeps its view.
                return !left.key().equals(previousSelection) && !left.key().equals(selectedKey);
            }
        }, false);
        items = next; this.selectedKey = selectedKey; result.dispatchUpdatesTo(this);
    }
    private static int posterWidth(Context context, boolean live) {
        Configuration configuration = context.getResources().getConfiguration(); float screenDp = configuration.screenWidthDp;
        // Width in dp is a share of screen width clamped to a range: live is half the width within
        // 176–224, posters are 41% within 144–184. On a 411dp phone a poster is 411×.41 ≈ 168.5dp.
        float cardDp = live ? Math.max(176f, Math.min(224f, screenDp * .50f)) : Math.max(144f, Math.min(184f, screenDp * .41f));
        if (TvPanel.enabled(context) && configuration.screenHeightDp > 0) {
            int height = context.getResources().getConfiguration().screenHeightDp;
            int inset = TvPanel.inset(context, height);
            // On TV the width is also capped by a share of the screen height.
            float rowBudget = Math.max(live ? 110f : 90f, (height - (inset << 1)) * (live ? .39f : .23f));
            cardDp = Math.min(cardDp, rowBudget);
        }
        return CinemaUi.dp(context, cardDp);
    }

    public static int rowHeight(Context context, boolean live, boolean enhanced) {
        // Card content height plus the vertical margin applied on both sides, matching the layout
        // params built in onCreateViewHolder.
        int width = posterWidth(context, live); int content = contentHeight(context, width, live); int height = content + (cardMargin(context, content) << 1);
        return height;
    }

    private static int resumeWidth(Context context) {
        int screen = context.getResources().getDisplayMetrics().widthPixels;
        // Off TV a resume card is 40% of the screen width in pixels.
        if (!TvPanel.enabled(context)) return Math.max(1, Math.round(screen * .40f));
        // Shift binds looser than +, so both the inset and the gutter are doubled. The rest fits
        // four cards separated by three 12dp gaps: a 1920px screen with inset+gutter 96px and 12dp
        // = 24px gives (1920 − 192 − 72) / 4 = 414px.
        return Math.max(1, (screen - (TvPanel.inset(context, screen) + context.getResources().getDimensionPixelSize(R.dimen.rubis_gutter) << 1)
            - CinemaUi.dp(context, 12f) * 3) / 4);
    }
    private static int resumeHeight(Context context, int width) {
        // A 16:9 artwork plus a label sized as a resume label plus 10dp of extra room for the
        // progress bar placed below the art.
        return Math.round(width * 9f / 16f) + labelHeight(context, width, true) + CinemaUi.dp(context, 10f);
    }
    static int resumeRowHeight(Context context) {
        int height = resumeHeight(context, resumeWidth(context));
        return height + (cardMargin(context, height) << 1);
    }

    private static int cardMargin(Context context, int cardHeight) {
        // Off TV the margin is a fixed 6dp.
        int mobile = CinemaUi.dp(context, 6f);
        // On TV builds the margin grows with the card height.
        return context.getResources().getBoolean(R.bool.television_edition) ? Math.max(mobile, (int) Math.ceil(cardHeight * .018)) : mobile;
    }

    private static int contentHeight(Context context, int width, boolean live) {
        // Artwork height is width×9/16 for live tiles and width×3/2 for posters, so a 300px poster
        // has 450px of art before the label.
        return Math.round(width * (live ? .5625f : 1.5f)) + labelHeight(context, width, false);
    }

    /**
     * Builds throwaway TextViews styled like the footer in onCreateViewHolder, so the computed
     * height tracks the real card's fonts and density.
     */
    private static int labelHeight(Context context, int width, boolean resume) {
        boolean television = TvPanel.enabled(context);
        // Measures a two-line title and a one-line meta at the card's text width.
        int textWidth = Math.max(1, width - CinemaUi.dp(context, television || resume ? 20f : 58f));
        TextView title = CinemaUi.text(context, "Titre", television ? 15 : 13, 0xFFF4F4F5, true);
        title.setLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        TextView meta = CinemaUi.text(context, "Film", 13, 0xFFC7BAC5, false); CinemaUi.singleLine(meta); TvLayout.metadata(meta);
        int exact = View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.EXACTLY);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        title.measure(exact, unspecified); meta.measure(exact, unspecified);
        // The 12dp adds the 6dp top and 6dp bottom padding of the footer's text column.
        int height = title.getMeasuredHeight() + meta.getMeasuredHeight() + CinemaUi.dp(context, 12f);
        // Mobile poster labels keep at least 48dp.
        return television || resume ? height : Math.max(CinemaUi.dp(context, 48f), height);
    }

    /**
     * View type 1 marks live tiles, which get 16:9 fit-center art and padding in
     * onCreateViewHolder.
     */
    @Override public int getItemViewType(int position) { return "LIVE".equals(items.get(position).type) ? 1 : 0; }
    @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
        // Resume rows use the resume width for every type; other rows use the poster or live
        // width, which a grid overrides below.
        Context context = parent.getContext(); boolean live = type == 1; int width = resumeRow ? resumeWidth(context) : posterWidth(context, live);
        if (grid) {
            int available = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            if (available <= 0) {
                // Parent not measured yet: fall back to the screen width.
                available = parent.getResources().getDisplayMetrics().widthPixels - CinemaUi.dp(context, 48f);
            }
            // The span comes from the GridLayoutManager when there is one, otherwise 2 columns are
            // assumed.
            int span = parent instanceof RecyclerView && ((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager
                ? ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount() : 2;
            // Each cell width loses 8dp, the same as the grid's end margin set on the card below.
            width = Math.max(1, available / span - CinemaUi.dp(context, 8f));
        }
        boolean tvGrid = grid && parent instanceof RecyclerView && context.getResources().getBoolean(R.bool.television_edition);
        // Only TV grids use TvGridCard, whose focus rules and height clamp depend on the parent
        // RecyclerView.
        FrameLayout card = tvGrid ? new TvGridCard((RecyclerView) parent) : new FrameLayout(context);
        RecyclerView.LayoutParams cardParams = new RecyclerView.LayoutParams(grid ? RecyclerView.LayoutParams.MATCH_PARENT : width,
                resumeRow ? resumeHeight(context, width) : contentHeight(context, width, live));
        int margin = cardMargin(context, cardParams.height);
        cardParams.setMargins(0, margin, CinemaUi.dp(context, grid ? 8 : 12), margin); card.setLayoutParams(cardParams);
        card.setClipToOutline(true); boolean television = TvPanel.enabled(context); card.setFocusable(true); card.setClickable(true);
        // On TV, children cannot take focus, so the D-pad always lands on the whole card rather
        // than its buttons.
        CinemaUi.cardFocus(card); TvLayout.card(card); if (television) card.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL); card.addView(content, new FrameLayout.LayoutParams(-1,-1));
        FrameLayout art = new FrameLayout(context); art.setBackgroundResource(R.drawable.rubis_artwork); art.setClipToOutline(true);
        // In a TV grid the art takes the leftover height by weight, so when TvGridCard clamps the
        // card it is the artwork that shrinks, not the label.
        content.addView(art, tvGrid ? new LinearLayout.LayoutParams(-1, 0, 1f)
            : new LinearLayout.LayoutParams(-1, Math.round(width * (live || resumeRow ? .5625f : 1.5f))));
        ImageView image = new ImageView(context); image.setScaleType(live ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP); TvLayout.image(image); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (live) { int padding = CinemaUi.dp(context, context.getResources().getBoolean(R.bool.television_edition) ? 24f : 16f); image.setPadding(padding, padding, padding, padding); }
        art.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // Max 1000 makes progress per-mille, matching the scaling in onBindViewHolder.
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000);
        progress.setIndeterminate(false); progress.setProgressTintList(ColorStateList.valueOf(0xFFF47F9E)); progress.setProgressBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.rubis_progress_track)));
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); progress.setVisibility(View.GONE);
        if (resumeRow) {
            // Resume cards show a 4dp bar below the artwork.
            progress.setProgressDrawable(context.getDrawable(R.drawable.rubis_resume_progress));
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, CinemaUi.dp(context, 4f));
            progressParams.setMargins(CinemaUi.dp(context, 3f), CinemaUi.dp(context, 5f), CinemaUi.dp(context, 3f), 0);
            content.addView(progress, progressParams);
        } else art.addView(progress, new FrameLayout.LayoutParams(-1, CinemaUi.dp(context, 4f), Gravity.BOTTOM));
        // The play badge starts hidden; binding shows it only for items with a resume position.
        ImageButton play = iconButton(context, R.drawable.ic_cinema_play); GradientDrawable badge = CinemaUi.rounded(context, 0xAA101014, 28); badge.setStroke(CinemaUi.dp(context, 1f), 0xFFF4F4F5); play.setBackground(badge); play.setVisibility(View.GONE);
        art.addView(play, new FrameLayout.LayoutParams(CinemaUi.dp(context, 48f), CinemaUi.dp(context, 48f), Gravity.CENTER));
        LinearLayout footer = new LinearLayout(context); footer.setGravity(Gravity.CENTER_VERTICAL); LinearLayout text = new LinearLayout(context); text.setOrientation(LinearLayout.VERTICAL); int cardPadding = CinemaUi.dp(context, 8f); text.setPadding(cardPadding, CinemaUi.dp(context, 6f), cardPadding, CinemaUi.dp(context, 6f));
        TextView title = CinemaUi.text(context, "", television ? 15 : 13, 0xFFF4F4F5, true); title.setLines(2); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title, new LinearLayout.LayoutParams(-1,-2));
        TextView meta = CinemaUi.text(context, "", 13, 0xFFC7BAC5, false); CinemaUi.singleLine(meta); TvLayout.metadata(meta); text.addView(meta, new LinearLayout.LayoutParams(-1,-2));
        // The footer minimum uses labelHeight with the same width and resume flag, so its height
        // agrees with the one used to size the card.
        footer.setMinimumHeight(labelHeight(context, width, resumeRow)); footer.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        // Hidden on TV and in resume rows, the two cases where labelHeight deducted only 20dp from
        // the text width.
        ImageButton more = iconButton(context, R.drawable.ic_card_more); if (television || resumeRow) more.setVisibility(View.GONE); footer.addView(more, new LinearLayout.LayoutParams(CinemaUi.dp(context,48f), CinemaUi.dp(context,48f)));
        content.addView(footer, new LinearLayout.LayoutParams(-1,-2));
        return new Holder(card, image, title, meta, progress, play, more);
    }

    private static final class TvGridCard extends FrameLayout {
        private final RecyclerView grid;

        TvGridCard(RecyclerView grid) { super(grid.getContext()); this.grid = grid; }

        /**
         * Keeps horizontal focus within the grid row and sends upward focus from the first row to
         * the search field.
         */
        @Override public View focusSearch(int direction) {
            if (!(grid.getLayoutManager() instanceof GridLayoutManager)) return super.focusSearch(direction);
            GridLayoutManager manager = (GridLayoutManager) grid.getLayoutManager();
            int adapterPosition = grid.getChildAdapterPosition(this);
            if (adapterPosition == RecyclerView.NO_POSITION) return super.focusSearch(direction);
            int span = manager.getSpanCount(), count = manager.getItemCount();
            boolean rtl = grid.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // Returns the card itself at the start edge of a row, at its end edge, or on the last
            // item, so focus does not wrap into the next or previous row. Left and right swap
            // under RTL.
            if ((direction == (rtl ? View.FOCUS_RIGHT : View.FOCUS_LEFT) && adapterPosition % span == 0)
                || (direction == (rtl ? View.FOCUS_LEFT : View.FOCUS_RIGHT)
                    && (adapterPosition % span == span - 1 || adapterPosition == count - 1))) return this;
            if (direction == View.FOCUS_UP && adapterPosition < span) {
                // The search view id depends on which grid this is; if that view is missing,
                // hidden or disabled the default search runs.
                int searchId = grid.getId() == R.id.grid33_results ? R.id.grid33_search : R.id.etSearch;
                View search = grid.getRootView().findViewById(searchId);
                if (search != null && search.isShown() && search.isEnabled()) return search;
            }
            return super.focusSearch(direction);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            RecyclerView.LayoutManager manager = grid.getLayoutManager();
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) getLayoutParams();
            // Skipped until the layout manager has a height, since nothing can be clamped before
            // the first layout pass.
            if (manager != null && params != null && manager.getHeight() > 0) {
                int available = manager.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()
                    - params.topMargin - params.bottomMargin;
                // Clamp the card to the grid's visible height.
                if (available > 0 && params.height > available)
                    heightSpec = View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    private static ImageButton iconButton(Context context, int id) {
        AppCompatImageButton button = new AppCompatImageButton(context);
        // The drawable id doubles as the view id. Padding plus the minimum sizes give a 48dp touch
        // target.
        button.setId(id); button.setImageResource(id); button.setScaleType(ImageView.ScaleType.CENTER_INSIDE); int padding = CinemaUi.dp(context,12f); button.setPadding(padding,padding,padding,padding); button.setMinimumWidth(CinemaUi.dp(context,48f)); button.setMinimumHeight(CinemaUi.dp(context,48f));
        TypedValue ripple = new TypedValue();
        // Uses the theme's borderless ripple when it resolves, otherwise the button keeps its
        // default background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)) button.setBackgroundResource(ripple.resourceId);
        button.setFocusable(true); button.setClickable(true); return button;
    }
    /**
     * Truncates to whole seconds and switches to h:mm:ss from one hour up: 3725000 ms gives
     * "1:02:05", 125000 ms gives "2:05".
     */
    private static String elapsed(long ms) { long s = ms / 1000; return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s/3600, s/60%60, s%60) : String.format(Locale.ROOT, "%d:%02d", s/60, s%60); }
    @Override public void onBindViewHolder(Holder holder, int position) {
        CinemaItem item = items.get(position); String resumeTitle = item.title; String resumeEpisode = "";
        // Resume episodes show the series name as title and the S/E code as meta.
        if (resumeRow && "EPISODE".equals(item.type)) {
            Matcher code = EPISODE_CODE.matcher(resumeTitle);
            // Example: "Show — s01e05" yields "S01 E05"; the text before the match, "Show —",
            // loses its trailing em dash to become "Show". If nothing precedes the code, the full
            // title is kept.
            if (code.find()) {
                resumeEpisode = code.group(1).toUpperCase(Locale.ROOT) + " "
                    + code.group(2).toUpperCase(Locale.ROOT);
                String rest = resumeTitle.substring(0, code.start()).trim();
                if (rest.endsWith("—")) rest = rest.substring(0, rest.length() - 1).trim();
                if (!rest.isEmpty()) resumeTitle = rest;
            }
        }
        CinemaUi.Caption caption = CinemaUi.catalogueCaption(resumeTitle); holder.title.setText(caption.title());
        // Meta is written several times in this method, and later writes win: selected live text,
        // then resume text.
        holder.meta.setText(caption.language().isEmpty() ? item.metadata() : caption.language() + " · " + item.metadata());
        boolean selected = "LIVE".equals(item.type) && item.key().equals(selectedKey); holder.itemView.setSelected(selected);
        Context context = holder.itemView.getContext();
        if (!resumeRow) { // Resume cards get no framed background.
            // A new frame is built on each bind; the selected card gets a 2dp accent stroke, the
            // others 1dp in the border colour.
            GradientDrawable frame = CinemaUi.rounded(context, 0xFF231C25, 12);
            frame.setStroke(CinemaUi.dp(context, selected ? 2f : 1f), selected ? 0xFFF47F9E : context.getColor(R.color.cinema_border)); holder.itemView.setBackground(frame);
        }
        if (selected) holder.meta.setText(R.string.cinema_live_selected);
        // A resume position counts only for non-live items that are not completed.
        boolean completed = item.isCompletedResume(); boolean inProgress = !completed && !"LIVE".equals(item.type) && item.resumePositionMs > 0;
        String resumeLabel = completed ? "Dernier épisode vu" : (inProgress ? "Reprendre à " + elapsed(item.resumePositionMs) : "");
        if (resumeRow) {
            // The S/E code wins when found; otherwise "Vu", the elapsed position, or the item
            // kind.
            if (resumeEpisode.isEmpty()) resumeEpisode = completed ? "Vu" : (inProgress ? "À " + elapsed(item.resumePositionMs) : item.kind());
            holder.meta.setText(resumeEpisode);
        } else if (inProgress || completed) holder.meta.setText(resumeLabel);
        // The bar needs a positive duration, which also keeps the division below from being by
        // zero.
        boolean showProgress = (inProgress || completed) && item.resumeDurationMs > 0;
        // Resume cards keep the bar's room even without progress.
        holder.progress.setVisibility(showProgress ? View.VISIBLE : (resumeRow ? View.INVISIBLE : View.GONE));
        // Per-mille capped at 1000: 30 of 60 minutes gives 500, and a position past the duration
        // stays at 1000.
        holder.progress.setProgress(showProgress ? (int) Math.min(1000, item.resumePositionMs * 1000d / item.resumeDurationMs) : 0);
        holder.itemView.setContentDescription(item.title + ", " + item.metadata() + (selected ? ", sélectionnée" : "") + (inProgress || completed ? ", " + resumeLabel : "") + (inProgress ? ", reprendre la lecture" : ", ouvrir la fiche"));
        // The fallback is shown when there is no image URL and used as Glide's error drawable; the
        // placeholder is keyed by the item key instead.
        Drawable fallback = CinemaUi.artwork(context, item, !resumeRow);
        if (item.image != null && !item.image.trim().isEmpty()) {
            var request = Glide.with(holder.art).load(item.image).diskCacheStrategy(DiskCacheStrategy.ALL);
            // Live art is fit-centered; posters go through CinemaUi.poster, and either result is
            // cast back to a RequestBuilder so the shared options can follow.
            Object target = "LIVE".equals(item.type) ? request.fitCenter() : CinemaUi.poster(request, context);
            ((RequestBuilder<?>) target).downsample(DownsampleStrategy.AT_MOST)
                .placeholder(CinemaUi.artwork(context, item.key())).error(fallback).into((ImageView) holder.art);
        } else { Glide.with(holder.art).clear(holder.art); holder.art.setImageDrawable(fallback); }
        // boundKey starts null, so the first bind also cancels; it is only tracked when a confirm
        // key exists.
        if (holder.confirmKey != null && !item.key().equals(holder.boundKey)) {
            // Cancel a pending hold left from the row's previous item.
            holder.confirmKey.cancel(holder.itemView); holder.boundKey = item.key();
        }
        // Listeners are replaced on every bind so they capture the item now at this position.
        holder.itemView.setOnClickListener(view -> listener.open(item)); holder.itemView.setOnLongClickListener(view -> { listener.more(item); return true; });
        if (holder.confirmKey != null) {
            holder.itemView.setContentDescription(holder.itemView.getContentDescription() + ", OK maintenu pour les options");
            holder.itemView.setOnKeyListener((view, keyCode, event) -> {
                // The confirm key sees the event first; anything it consumes never reaches the
                // menu handling.
                if (holder.confirmKey.handle(view, keyCode, event)) return true;
                // Menu opens the options and Info the details; both key events are consumed,
                // acting only on an uncancelled key-up.
                boolean menu = keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO;
                if (!menu) return false;
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    if (keyCode == KeyEvent.KEYCODE_MENU) listener.more(item); else listener.info(item);
                }
                return true;
            });
        }
        // The play badge and the card both open the item through the same listener.
        holder.play.setVisibility(inProgress ? View.VISIBLE : View.GONE); holder.play.setContentDescription("Reprendre " + item.title); holder.play.setOnClickListener(view -> listener.open(item));
        holder.more.setContentDescription("Plus d’options pour " + item.title); holder.more.setOnClickListener(view -> listener.more(item)); Style.card(this, holder, item);
   }
   @Override public int getItemCount() { return items.size(); }
   /**
    * Undoes per-bind visual state: cancels the image request, stops any running animation and
    * resets scale to 1, and hides the progress bar and play badge.
    */
   @Override public void onViewRecycled(Holder holder) { Glide.with(holder.art).clear(holder.art); holder.itemView.animate().cancel(); holder.itemView.setScaleX(1f); holder.itemView.setScaleY(1f); holder.progress.setProgress(0); holder.progress.setVisibility(View.GONE); holder.play.setVisibility(View.GONE); }
   /**
    * boundKey is the key last bound while a confirm key exists; it is used to cancel a pending
    * hold when the holder moves to another item.
    */
   static final class Holder extends RecyclerView.ViewHolder { final ImageView art; final TextView title, meta; final ProgressBar progress; final ImageButton play, more; final TvConfirmKey confirmKey; String boundKey;
       /**
        * A confirm key is only created when TvPanel is enabled; off TV it stays null and the key
        * listener is never installed.
        */
       Holder(FrameLayout card, ImageView art, TextView title, TextView meta, ProgressBar progress, ImageButton play, ImageButton more){super(card);this.art=art;this.title=title;this.meta=meta;this.progress=progress;this.play=play;this.more=more;confirmKey= TvPanel.enabled(card.getContext())?new TvConfirmKey(card):null; }
   }
}
