/*
 * Restyles views that other screens have already inflated, so the app gets its look without
 * changing their layouts. Small helpers build drawables, text styles and buttons. The card, row,
 * sheet, detailArt and player methods reach into holder, row, dialog and activity objects by field
 * name through a reflective cache and reshape their views. Card sizes come from cardWidth and
 * cardHeight, and row uses the same two so each horizontal list is exactly one card tall plus
 * margins. Views styled once carry the STYLED tag, and each card keeps its Overlay under HOLDER so
 * rebinding reuses it; Mark draws named pictograms and Overlay paints over cards. Each public
 * entry point catches its own exceptions and logs them through warning, so a failed step leaves a
 * screen partly styled instead of crashing it.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class Style {
    /**
     * FILL is only used as a color in this class; as an ARGB int, -1 has every bit set, which is
     * opaque white, the same value as WHITE.
     */
    static final int GREY = 0xffc7c9d0, PINK = 0xffff2857, FILL = -1;
    static final int LEFT = Gravity.START;
    static final int RIGHT = Gravity.END;
    static final int BOTTOM = Gravity.BOTTOM;
    static final int CENTER = Gravity.CENTER;
    /** Étiquette : la vue a déjà été habillée. */
    static final int STYLED = 1593966952;
    /** Étiquette portant le calque Overlay d'une vignette. */
    static final int HOLDER = 1593966947;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /** Fond sombre de base, aussi couleur du texte des boutons de lecture. */
    static final int BASE = 0xff07090e;
    /** Blanc franc. */
    static final int WHITE = 0xffffffff;

    /**
     * Converts dp to pixels and rounds to the nearest pixel; at density 3, dp(c, 2.4f) gives
     * round(7.2) = 7.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
    /**
     * Raw display width in pixels, not the width of any parent view; cardWidth and side base their
     * sizes on it.
     */
    static int width(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels;
    }
    static int height(Context c) {
        return c.getResources().getDisplayMetrics().heightPixels;
    }
    /**
     * Cached resource id of television_edition; 0 means it has not been looked up, so a failed
     * lookup leaves it at 0 and the next call tries again.
     */
    private static volatile int tvFlag;
    /** La version TV se lit dans la ressource booléenne television_edition. */
    static boolean tv(Context c) {
        // The id is found once by reflection on the generated R$bool class, but every call reads
        // the boolean through Resources, so the answer follows the current configuration. Any
        // exception, including a missing class or field, makes the method answer false.
        try {
            int f = tvFlag;
            if (f == 0) {
                f = Class.forName("fr.dalroza.tv.R$bool")
                        .getField("television_edition").getInt(null);
                tvFlag = f;
            }
            return c.getResources().getBoolean(f);
        } catch (Exception e) {
            return false;
        }
    }

    /** Cache des champs lus par réflexion, par classe puis par nom ;
     * la recherche remonte les superclasses.
     */
    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Field>>
            fields = new ConcurrentHashMap<>();
    /**
     * Reads a field by name, even a private one, searching the target's runtime class first and
     * then each superclass. The Field found is cached under the runtime class, so later reads for
     * that class skip the walk. If no class in the chain declares the name, NoSuchFieldException
     * is thrown, and callers turn it into a logged warning.
     */
    static Object field(Object target, String name) throws Exception {
        Class<?> k = target.getClass();
        // computeIfAbsent creates the per-class map atomically, so concurrent callers always share
        // one map for a given class.
        ConcurrentHashMap<String, Field> map = fields.computeIfAbsent(
                k, x -> new ConcurrentHashMap<>());
        Field hit = map.get(name);
        if (hit != null) return hit.get(target);
        while (k != null) {
            try {
                hit = k.getDeclaredField(name);
                hit.setAccessible(true);
                // Cached under the runtime class even when a superclass declares the field,
                // because that class is the key later lookups use.
                map.put(name, hit);
                return hit.get(target);
            } catch (NoSuchFieldException ignore) {
                k = k.getSuperclass();
            }
        }
        // Reached only once getSuperclass has returned null past Object, meaning no class in the
        // chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /** Journalise un habillage raté sans interrompre l'affichage. */
    static void warning(String piece, Exception e) {
        // Only the step name and the exception's simple class name are logged; the message and
        // stack trace are not.
        Log.w("LF-Ecran", piece + " · " + e.getClass().getSimpleName());
    }
    static void detach(View view) {
        // Does nothing when the view has no parent, so it may be called before adding a view to a
        // new parent.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }
    static ViewGroup parent(View view) {
        // Unchecked cast: gives null for an unattached view and throws ClassCastException if the
        // parent is not a ViewGroup.
        return (ViewGroup) view.getParent();
    }
    static FrameLayout.LayoutParams frame(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(width, height, gravity);
    }

    /**
     * Solid rounded rectangle with the radius given in dp; bg(c, color, 8) at density 3 gets a
     * 24-pixel corner.
     */
    static GradientDrawable bg(Context c, int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(c, radius));
        return drawable;
    }

    /**
     * Plain gradient with no corner radius; colors are spread evenly in the given order along the
     * orientation.
     */
    static GradientDrawable fade(GradientDrawable.Orientation o, int... colors) {
        return new GradientDrawable(o, colors);
    }

    /**
     * Focused and pressed share one drawable. StateListDrawable picks the first matching state
     * set, so the empty set added last applies only when neither matches. A ring of 0 adds no
     * stroke; otherwise a 2.4 dp outline appears on the highlighted shape only.
     */
    static StateListDrawable focus(Context c, int color, int focused, int radius, int ring) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable hot = bg(c, focused, radius);
        if (ring != 0) hot.setStroke(dp(c, 2.4f), ring);
        states.addState(new int[] { android.R.attr.state_focused }, hot);
        states.addState(new int[] { android.R.attr.state_pressed }, hot);
        states.addState(new int[0], bg(c, color, radius));
        return states;
    }

    /**
     * Same order rule as focus: focused and pressed map to active, and the final empty set is the
     * fallback that yields normal.
     */
    static ColorStateList colors(int normal, int active) {
        return new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_focused },
                        new int[] { android.R.attr.state_pressed },
                        new int[0]
                },
                new int[] { active, active, normal });
    }

    /**
     * Single-line label that ends in an ellipsis. Font padding is off, so the text box hugs the
     * glyphs and centering in fixed-height rows stays exact.
     */
    static TextView label(Context c, String text, float size, boolean bold) {
        TextView view = new TextView(c);
        view.setText(text);
        view.setTextSize(size);
        view.setIncludeFontPadding(false);
        view.setTextColor(FILL);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /** Habille un bouton : `resting` est la couleur du texte, `fill` le
     * fond au repos, `round` le rayon en dp et `ring` le contour au focus.
     */
    static void button(TextView view, int resting, int fill,
            int round, int ring) {
        // Clears the minimum sizes, tint, elevation and state animator a themed button may carry,
        // so the caller's layout params and the focus drawable alone decide its size and look.
        Context c = view.getContext();
        view.setAllCaps(false);
        view.setBackgroundTintList(null);
        view.setElevation(0);
        view.setStateListAnimator(null);
        view.setMinimumHeight(0);
        view.setMinimumWidth(0);
        view.setMinWidth(0);
        view.setMinHeight(0);
        view.setTextColor(resting);
        // Focused fill is a translucent dark grey for any resting fill other than WHITE, and WHITE
        // itself for white buttons. A white play button therefore stays white when focused and
        // only gains the ring.
        int trace = fill != WHITE ? 0xe6343740 : WHITE;
        view.setBackground(focus(c, fill, trace, round, ring));
        view.setPadding(dp(c, 8), 0, dp(c, 8), 0);
        /* Une seule ligne, bien centrée. */
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setIncludeFontPadding(false);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** Pose un pictogramme Mark sur le bouton, par les méthodes d'icône
     * du bouton si elles existent, sinon à gauche du texte. */
    static void icon(TextView view, String shape, int tone, int size) {
        // Tries the icon setters by reflection. Buttons exposing setIconTint, setIconSize,
        // setIconGravity and setIcon get the Mark as their own icon, with the tint cleared so its
        // color stays and gravity value 2. The first missing method sends control to the catch
        // block.
        Object icon = new Mark(view.getContext(), shape, tone, size);
        try {
            view.getClass().getMethod("setIconTint", ColorStateList.class)
                    .invoke(view, (ColorStateList) null);
            view.getClass().getMethod("setIconSize", int.class)
                    .invoke(view, dp(view.getContext(), size));
            view.getClass().getMethod("setIconGravity", int.class).invoke(view, 2);
            view.getClass().getMethod("setIcon", Drawable.class).invoke(view, icon);
        } catch (Exception e) {
            /* Repli : le pictogramme à gauche du texte. */
            view.setCompoundDrawablesWithIntrinsicBounds(
                    (Drawable) icon, null, null, null);
        }
        // Applied on both paths; it sets the gap between the text and a compound drawable.
        view.setCompoundDrawablePadding(dp(view.getContext(), 7));
    }

    /** Largeur d'une vignette : colonnes fixes sur TV et sur grand écran,
     * part de la largeur d'écran sur téléphone.
    */
    static int cardWidth(Context c, boolean landscape) {
        // Worked example for a TV 1920 px wide at density 2: the margin is round(1920 × 0.031) =
        // 60 and the gap 14. A portrait card is then (1920 − 120 − 84) / 7 = 245 and a landscape
        // one (1920 − 120 − 42) / 4 = 439, using integer division.
        int parentWidth = width(c);
        int gap = dp(c, tv(c) ? 7 : 6);
        int margin = Style.side(c);
        if (tv(c)) {
            int columns = landscape ? 3 : 6;
            int usable = parentWidth - margin * 2 - gap * columns;
            int denominator = landscape ? 4 : 7;
            return usable / denominator;
        }
        // Screens wider than 600 dp also use fixed columns. At 2000 px and density 2 the margin is
        // 24 and the gap 12, giving (2000 − 48 − 48) / 5 = 380 in portrait and (2000 − 48 − 24) /
        // 3 = 642 in landscape.
        if (parentWidth > dp(c, 600)) {
            return (parentWidth - margin * 2 - gap * (landscape ? 2 : 4))
                    / (landscape ? 3 : 5);
        }
        // Phones take a fixed share of the screen width, truncated: 1080 px gives 301 for portrait
        // and 488 for landscape.
        return (int) (parentWidth * (landscape ? 0.452f : 0.279f));
    }
    /** Marge latérale des rangées : proportionnelle sur TV, fixe sinon. */
    static int side(Context c) {
        // On TV the margin scales with width, so 1920 px gives round(59.52) = 60; elsewhere it is
        // a constant 12 dp.
        return tv(c) ? Math.round(width(c) * 0.031f) : dp(c, 12);
    }

    static int cardHeight(int width, boolean landscape) {
        // Height keeps a fixed aspect ratio: a 301-pixel portrait card is round(425.9) = 426 tall,
        // and a 488-pixel landscape card round(305.5) = 305.
        return Math.round(width * (landscape ? 0.626f : 1.415f));
    }

    /** Habille une vignette : en grille, fond, focus et ligne d'infos ;
     * sinon taille, fond et calque de dessin. Le format paysage sert aux
     * reprises et aux directs.
     */
    public static void card(Object row, Object holder, Object source) {
        // All three arguments are untyped, and views come from named fields. The holder must have
        // itemView, art (inside a FrameLayout surface), title, meta, progress, play and more, and
        // the row must have grid, resumeRow and items. Studio.bind runs first in both modes. Grid
        // cards then only get colors and an info line. Row cards are resized, lose the stock side
        // panel, progress and play views, and get an Overlay.
        try {
            CinemaItem e = (CinemaItem) source;
            FrameLayout c = (FrameLayout) field(holder, "itemView");
            Context ctx = c.getContext();
            boolean gridLayout = (boolean) field(row, "grid");
            boolean liveItem = "LIVE".equals(e.type);
            // Resume rows and live items use the wide landscape format; every other card is
            // portrait.
            boolean landscape = (boolean) field(row, "resumeRow") || liveItem;
            ImageView art = (ImageView) field(holder, "art");
            FrameLayout artSurface = (FrameLayout) art.getParent();
            ViewGroup content = parent(artSurface);
            // The last child of the content group is taken as the side panel hidden below, so this
            // depends on child order in the holder layout.
            View sidePanel = content.getChildAt(content.getChildCount() - 1);
            Studio.bind(c, e, art);
            if (gridLayout) {
                c.setBackground(bg(ctx, 0xff14161c, 8));
                c.setForeground(focus(ctx, 0x00000000, 0x08000000, 8, PINK));
                ((TextView) field(holder, "title")).setTextColor(FILL);
                TextView caption = (TextView) field(holder, "meta");
                caption.setTextColor(GREY);
                Activity activity = Studio.activity(ctx);
                if (activity != null) {
                    GenreFilms.Entry infoCard = Repere.entry(activity, e);
                    if (infoCard != null) {
                        String marks = "";
                        // The rating takes precedence. Locale.FRANCE makes the decimal a comma,
                        // and %.1f rounds, so 7.46 becomes "★ 7,5  ".
                        if (infoCard.rating() > 0) {
                            marks = String.format(
                                    Locale.FRANCE,
                                    "★ %.1f  ",
                                    infoCard.rating()
                            );
                        }
                        // place(-1) is only consulted when no rating was written, giving for
                        // example "N° 4  ".
                        if (marks.isEmpty() && infoCard.place(-1) > 0) {
                            marks = "N° " + infoCard.place(-1) + "  ";
                        }
                        String version = infoCard.lang == 3
                                ? "VF+ST"
                                : GenreFilms.version(
                                        infoCard.lang
                                );
                        // Example: rating 7.46, lang 3 and year "2019" give "★ 7,5  VF+ST  2019".
                        // A null or empty year adds nothing.
                        caption.setText(marks + version
                                + (e.year == null || e.year.isEmpty()
                                        ? ""
                                        : "  " + e.year));
                        // Gold text marks captions that carry a rating or a place; the others keep
                        // the GREY set above.
                        if (!marks.isEmpty()) {
                            caption.setTextColor(0xfff8d78a);
                        }
                    }
                }
                // Grid cards stop here, so none of the sizing, overlay or menu work below ever
                // applies to them.
                return;
            }
            // These are the same formulas row uses, so the card fits the list height computed
            // there.
            int cardWidth = Style.cardWidth(ctx, landscape);
            int cardHeight = Style.cardHeight(cardWidth, landscape);
            ViewGroup.MarginLayoutParams local =
                    (ViewGroup.MarginLayoutParams)
                    c.getLayoutParams();

            int gap = dp(ctx, tv(ctx) ? 7 : 6);

            // The 4 dp top and bottom margins add up to the 8 dp that row adds to the list height.
            int topGap = dp(ctx, 4);

            /* Taille et marges ne sont réappliquées que si elles changent.
             */
            boolean sameRect = local.width == cardWidth
                    && local.height == cardHeight
                    && local.leftMargin == 0 && local.topMargin == topGap
                    && local.rightMargin == gap
                    && local.bottomMargin == topGap;
            // setLayoutParams requests a new layout, so skipping it when nothing changed avoids
            // one layout pass per rebound card.
            if (!sameRect) {
                local.setMargins(0, topGap, gap,
                        topGap);
                local.width = cardWidth;
                local.height = cardHeight;
                c.setLayoutParams(local);
            }
            c.setMinimumHeight(0);
            // Clipping to the outline of the rounded background keeps the artwork and the overlay
            // inside the 7 dp corners.
            c.setClipToOutline(true);
            c.setBackground(bg(ctx, 0xff161821, 7));
            // On TV the foreground is null, so TV cards get no focus highlight drawable from this
            // method.
            c.setForeground(tv(ctx) ? null : focus(ctx, 0x00000000, 0x00000000, 7, PINK));
            ViewGroup.LayoutParams surface = artSurface.getLayoutParams();
            // The surface gets LinearLayout params that fill the card, but only when its current
            // params differ, again to avoid needless layouts.
            if (!(surface instanceof LinearLayout.LayoutParams)
                    || surface.width != ViewGroup.LayoutParams.MATCH_PARENT
                    || surface.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                artSurface.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            artSurface.setBackground(bg(ctx, 0xff191c25, 7));
            artSurface.setClipToOutline(true);
            art.setPadding(0, 0, 0, 0);
            // Live artwork is fitted whole and may leave bars; other artwork is cropped to fill
            // the card.
            art.setScaleType(liveItem
                    ? ImageView.ScaleType.FIT_CENTER
                    : ImageView.ScaleType.CENTER_CROP);
            sidePanel.setVisibility(View.GONE);
            ((View) field(holder, "progress")).setVisibility(View.GONE);
            ((View) field(holder, "play")).setVisibility(View.GONE);
            /* Le calque Overlay n'est ajouté qu'une fois par vignette,
             * retrouvé ensuite par l'étiquette HOLDER.
             */
            Overlay overlay = (Overlay) c.getTag(HOLDER);
            // The overlay is only created the first time a card view is styled. Recycled views
            // find it through the tag, and only its fields are updated below.
            if (overlay == null) {
                overlay = new Overlay(ctx);
                c.setTag(HOLDER, overlay);
                c.addView(overlay, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                /* Sur mobile, le bouton de menu passe en pastille dans le coin des vignettes portrait. */
                if (!tv(ctx) && !landscape) {
                    ImageButton more =
                            (ImageButton) field(
                                    holder,
                                    "more"
                            );
                    // The button must leave its old parent first, because addView throws for a
                    // view that already has one.
                    detach(more);
                    more.setImageDrawable(
                            new Mark(
                                    ctx,
                                    "more",
                                    WHITE,
                                    15
                            )
                    );
                    // Clearing the tint keeps the Mark's own white instead of a themed tint.
                    more.setImageTintList(null);
                    more.setBackground(bg(
                            ctx,
                            0x78050910,
                            20
                    ));
                    more.setPadding(
                            dp(ctx, 5),
                            dp(ctx, 5),
                            dp(ctx, 5),
                            dp(ctx, 5)
                    );
                    FrameLayout.LayoutParams menuParams =
                            frame(
                                    dp(ctx, 27),
                                    dp(ctx, 27),
                                    Gravity.END | Gravity.TOP
                            );
                    menuParams.setMargins(
                            0,
                            dp(ctx, 4),
                            dp(ctx, 4),
                            0
                    );
                    c.addView(
                            more,
                            menuParams
                    );
                    /* Agrandit la zone de clic du bouton de menu. */
                    c.post(() -> {
                        Rect hit = new Rect();
                        more.getHitRect(hit);
                        hit.inset(-dp(ctx, 7), -dp(ctx, 7));
                        c.setTouchDelegate(
                                new TouchDelegate(
                                        hit,
                                        more
                                )
                        );
                    });
                }
            }
            // The overlay is reused across binds, so every field it reads is reassigned here, item
            // first.
            overlay.item = e;

            // Reset so a rank from an earlier item never carries over to a recycled card.
            overlay.rank = 0;

            // Each later assignment overrides the earlier one. Of Studio.badge, the
            // classification, the news label and "Indisponible", the last one that applies wins.
            overlay.badge = Studio.badge(e);

            Activity cinemaContext = Studio.activity(ctx);

            if (cinemaContext != null) {
                Studio cinema = Studio.get(cinemaContext);

                String classification = Repere.badge(cinemaContext, e);

                if (!classification.isEmpty()) {
                    overlay.badge = classification;
                }
                if (cinema.news.contains(e)) {
                    // News items read a per-item label from the "series" preferences under
                    // "badge." plus the id, defaulting to "Nouveauté".
                    overlay.badge = Foyer.pref(
                            overlay.getContext(),
                            "series"
                    ).getString(
                            "badge." + e.id,
                            "Nouveauté"
                    );
                }
                // Ranks only appear on portrait cards in a row whose items equal the ten-item best
                // list. The position is one-based, so the first item shows 1. An item absent from
                // the list gets indexOf −1 + 1 = 0, which Overlay does not draw.
                if (!landscape
                        && cinema.best.size() == 10
                        && cinema.best.equals(
                                field(
                                        row,
                                        "items"
                                )
                        )) {
                    overlay.rank =
                            cinema.best.indexOf(e)
                                    + 1;
                }
                if (liveItem && Antenne.down(e)) {
                    overlay.badge = "Indisponible";
                }
            }

            overlay.wide = landscape;

            overlay.live = liveItem;

            // The painted title is drawn on landscape cards and on cards without an image URL,
            // where no artwork would carry the name.
            overlay.caption = landscape
                    || e.image == null
                    || e.image.isEmpty();

            // The fields were changed directly, so a redraw must be requested explicitly.
            overlay.invalidate();
        } catch (Exception ex) {
            // A failure at any step leaves the card styled up to that step.
            warning("vignette", ex);
        }
    }

    public static void row(Object source) {
        // Styles a row holder through its itemView, title, browse, cards, count, resume and
        // boundRow fields. The header is reshaped, the title restyled, and the list sized to one
        // card height using the same formulas as card.
        try {
            LinearLayout root = (LinearLayout) field(source, "itemView");
            TextView label = (TextView) field(source, "title");
            TextView more = (TextView) field(source, "browse");
            Context ctx = root.getContext();
            boolean tv = tv(ctx);
            ViewGroup list = (ViewGroup) field(source, "cards");
            // The list tuning runs once per list view. The STYLED tag is only set after every
            // reflective call succeeds, so a failure is retried on the next bind.
            if (list.getTag(STYLED) == null) {
                try {
                    // A null item animator turns off change animations. A view cache of 9 and a
                    // prefetch count of 6 on the layout manager are also set, all by reflection,
                    // so no list class is referenced directly.
                    list.getClass().getMethod("setItemAnimator",
                            Class.forName("androidx.recyclerview.widget.RecyclerView$ItemAnimator"))
                            .invoke(list, (Object) null);
                    list.getClass().getMethod("setItemViewCacheSize", int.class).invoke(list, 9);
                    Object manager =
                            list.getClass()
                                    .getMethod("getLayoutManager")
                                    .invoke(list);
                    manager.getClass().getMethod("setInitialPrefetchItemCount", int.class).invoke(manager, 6);
                    list.setTag(STYLED, true);
                } catch (Exception ignore) {
                }
            }
            List<?> cards =
                    (List<?>) field(
                            field(source, "boundRow"),
                            "items"
                    );
            boolean resume = (boolean) field(source, "resume");
            // && binds tighter than ||, so this reads resume or (non-empty and first item LIVE).
            // An empty row is landscape only when it is a resume row, and the first item alone
            // decides for the whole row.
            boolean landscape = resume || !cards.isEmpty() && "LIVE".equals(((CinemaItem) cards.get(0)).type);
            LinearLayout head = (LinearLayout) more.getParent();
            // Moves the browse button after the title when it sits first, putting it at the right
            // end of the header; later binds find it already last.
            if (head.indexOfChild(more) == 0) {
                head.removeView(more);
                head.addView(more);
            }
            int gutter = Style.side(ctx);
            root.setPadding(
                    0,
                    0,
                    0,
                    dp(
                            ctx,
                            tv ? 11 : 7
                    )
            );
            root.setBackgroundColor(
                    Color.TRANSPARENT
            );
            head.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(
                                    ctx,
                                    tv ? 41 : 39
                            )
                    )
            );
            head.setPadding(
                    gutter + dp(
                            ctx,
                            tv ? 4 : 0
                    ),
                    0,
                    gutter,
                    0
            );
            head.setGravity(
                    Gravity.CENTER_VERTICAL
            );

            ViewGroup titleParent =
                    parent(label);

            // Zero width with weight 1 lets the title's container take all the space left of the
            // button.
            if (titleParent != head) {
                titleParent.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f
                        )
                );
                titleParent.setPadding(
                        0,
                        0,
                        0,
                        0
                );
            }
            ((View) field(source, "count")).setVisibility(
                    View.GONE
            );
            label.setTextSize(tv ? 22 : 17);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setTextColor(FILL);
            label.setSingleLine();
            label.setEllipsize(
                    TextUtils.TruncateAt.END
            );
            // Resume rows always get the fixed title "En cours", whatever the bound row says.
            if (resume) label.setText("En cours");
            if (more.getVisibility() == View.VISIBLE) {
                // With a transparent resting fill, button makes the focused fill the translucent
                // grey, with a pink ring.
                button(more, FILL, 0x00000000, 8, PINK);
                more.setText("Tout voir");
                more.setLetterSpacing(0);
                more.setTextSize(tv ? 15 : 13);
                // Set after button(), so it replaces the 8 dp side padding that button applied.
                more.setPadding(dp(ctx, 5), 0, 0, 0);
                more.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                dp(ctx, tv ? 108 : 94),
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                );
                // The arrow sits to the right of the text, unlike icon, which places pictograms on
                // the left.
                more.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        new Mark(ctx,
                                "next",
                                FILL,
                                tv ? 15 : 13),
                        null
                );
                /* Le libellé seul ne nomme pas la rangée : la description ajoute son titre.
                 */
                more.setContentDescription("Tout voir · " + label.getText());
            }

            int cardWidth = Style.cardWidth(ctx, landscape);

            int cardHeight = Style.cardHeight(cardWidth, landscape);

            // The added 8 dp equals the card's 4 dp top and bottom margins, so the list is exactly
            // one card tall.
            int rowHeight = cardHeight + dp(ctx, 8);

            list.setPadding(
                    gutter,
                    0,
                    gutter,
                    0
            );
            // Clipping to padding is off only on phone portrait rows, which lets cards scroll
            // through the side gutter.
            list.setClipToPadding(tv || landscape);

            list.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            rowHeight
                    )
            );
        } catch (Exception e) {
            warning("rangée", e);
        }
    }

    /**
     * Resource entry name of the view's id, or "" when the view has no id or the name cannot be
     * resolved, so callers can compare names without null checks.
     */
    static String id(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /** Habille une seule fois une ligne de liste ; les lignes d'action reçoivent un pictogramme selon leur libellé. */
    static void listRow(View row) {
        // The tag makes this idempotent. tune's layout listener calls it on every layout pass, and
        // only rows not yet tagged are touched.
        if (row == null || row.getTag(STYLED) != null) return;
        row.setTag(STYLED, true);
        Context ctx = row.getContext();
        row.setBackground(focus(ctx, 0xff1a1d26, 0xff412135, 10, PINK));
        // Action rows are recognized by class name suffix, and their label and icon fields are
        // read by reflection.
        if (row.getClass().getName().endsWith("$ActionRow")) {
            row.setPadding(
                    dp(ctx, 14), dp(ctx, 5),
                    dp(ctx, 14), dp(ctx, 5));
            row.setMinimumHeight(dp(ctx, tv(ctx) ? 44 : 52));
            try {
                android.widget.TextView title =
                        (android.widget.TextView) field(row, "label");
                title.setTextColor(FILL);
                title.setTextSize(
                        tv(ctx) ? 16 : 15);
                title.setTypeface(
                        Typeface.create(
                                "sans-serif-medium",
                                Typeface.NORMAL));
                android.widget.ImageView icon =
                        (android.widget.ImageView) field(row, "icon");
                String word = title.getText()
                        .toString()
                        .toLowerCase(Locale.ROOT);
                String shape = null;
                // The first matching prefix of the lowercased label picks the shape; for example
                // "Mon profil" becomes "mon profil" and gets the profile glyph. Unmatched labels
                // leave the icon view as it was, and any reflective failure leaves only the
                // background and padding applied.
                if (word.startsWith("affichage")) shape = "Séries";
                else if (word.startsWith("lecteur")) shape = "play";
                else if (word.startsWith("mon profil")) shape = "profile";
                else if (word.startsWith("personnaliser")) shape = "Accueil";
                else if (word.startsWith("application")) shape = "gear";
                else if (word.startsWith("envoyer")) shape = "info";
                else if (word.startsWith("mises")) shape = "layers";
                if (shape != null) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageDrawable(
                            new Mark(ctx, shape, 0xffff6991,
                                    20));
                }
            } catch (Exception ignore) {
            }
        }
        // Rows that are themselves TextViews also get the text style; this check is independent of
        // the action-row branch above.
        if (row instanceof TextView) {
            TextView label = (TextView) row;
            label.setTextColor(FILL);
            label.setTextSize(
                    tv(ctx) ? 17 : 16);
            label.setTypeface(Typeface.create(
                    "sans-serif-medium",
                    Typeface.NORMAL));
        }
    }

    /** Habille récursivement une vue de panneau : listes, champs,
     * boutons et barres de progression. Les RecyclerView ne sont pas
     * parcourus.
     */
    static void tune(View view, boolean sheet) {
        // Walks the tree depth first. A ListView or EditText ends the walk at that view. Buttons
        // and progress bars are styled, and then any ViewGroup's children are visited, except
        // inside classes whose name contains RecyclerView. The sheet flag is passed down
        // unchanged.
        Context ctx = view.getContext();
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            list.setDivider(new ColorDrawable(0x00000000));
            list.setDividerHeight(dp(ctx, 6));
            list.setBackgroundColor(Color.TRANSPARENT);
            list.setSelector(focus(ctx, 0x00000000, 0x446b3851, 10, PINK));
            list.setDrawSelectorOnTop(true);
            // List rows come from the adapter later, so they are styled on each global layout
            // instead of now; listRow's tag keeps repeat calls cheap.
            list.getViewTreeObserver()
                    .addOnGlobalLayoutListener(() -> {
                        for (int index = 0; index < list.getChildCount(); index++) {
                            listRow(list.getChildAt(index));
                        }
                    });
            // The list's own children are handled by the listener, not by recursion.
            return;
        }
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setHintTextColor(0xffbebec8);
            input.setTextColor(FILL);
            input.setBackground(focus(ctx, 0xff24262e, 0xff282932, 10, PINK));
            input.setPadding(dp(ctx, 14), dp(ctx, 6), dp(ctx, 8), dp(ctx, 6));
            return;
        }
        if (view instanceof Button && !(view instanceof CompoundButton)) {
            TextView button = (TextView) view;
            // Leading non-letters are stripped first, so a button already labelled "▶   Regarder"
            // is still recognized and gets the same label again, not a second arrow.
            String text = button.getText().toString().replaceFirst("^[^\\p{L}]+", "");
            // Play buttons get dark BASE text on a white fill; all other buttons get white text on
            // dark grey.
            boolean play = text.startsWith("Regarder") || text.startsWith("Reprendre") || text.equals("Lire");
            button(button, play ? BASE : FILL, play ? FILL : 0xff272931, 10, PINK);
            button.setMinHeight(dp(ctx, 44));
            if (play) {
                button.setText("▶   " + text);
                button.setTextColor(BASE);
            }
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setProgressTintList(ColorStateList.valueOf(PINK));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Checked by class name, so any view class whose name contains RecyclerView is left
            // with its children untouched.
            if (view.getClass().getName().contains("RecyclerView")) return;
            for (int index = 0; index < group.getChildCount(); index++) tune(group.getChildAt(index), sheet);
        }
    }

    /** Habille un panneau de dialogue après son ouverture : fond arrondi,
     * assombrissement, hauteur de liste bornée et titre mis en avant.
     */
    public static void sheet(Dialog dialog) {
        // Needs the dialog's window and content to exist already; it returns silently when there
        // is no window or no content child.
        try {
            Window window = dialog.getWindow();
            if (window == null) return;
            FrameLayout layer =
                    window.findViewById(android.R.id.content);
            if (layer == null || layer.getChildCount() == 0)
                return;
            View root = layer.getChildAt(0);
            Context ctx = root.getContext();
            // For action sheets, the styled root becomes the list's parent, found through the
            // dialog's listView field.
            if (dialog.getClass().getName().endsWith("UiActionSheet")) {
                ListView list =
                        (ListView) field(dialog, "listView");
                ViewGroup actionBox = parent(list);
                root = actionBox;
                if (actionBox instanceof LinearLayout) {
                    root.setPadding(dp(ctx, 18), dp(ctx, 10),
                            dp(ctx, 18), dp(ctx, 17));
                    // Example at density 3 on a screen 2400 px tall: 12 items ask for 12 × 58 dp =
                    // 2088 px, capped at 0.67 × 2400 = 1608. Five items ask for 870 px and get it.
                    // An empty or missing adapter leaves the height alone.
                    int total = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
                    if (total > 0) {
                        list.getLayoutParams().height = Math.min(
                                (int) (height(ctx) * 0.67f),
                                dp(ctx, total * (tv(ctx) ? 50 : 58)));
                    }
                }
            }
            root.setBackground(
                    bg(ctx, 0xff101218, 18));
            window.setDimAmount(0.72f);
            tune(root, true);
            // Searches at most the first three children for a header. The first LinearLayout with
            // a child ends the search through break, whether or not its first child is a title.
            if (root instanceof LinearLayout) {
                LinearLayout box = (LinearLayout) root;
                for (
                        int index = 0;
                        index < Math.min(3, box.getChildCount());
                        index++
                ) {
                    View child = box.getChildAt(index);
                    if (child instanceof LinearLayout
                            && ((LinearLayout) child).getChildCount() > 0) {
                        View first = ((LinearLayout) child).getChildAt(0);
                        if (first instanceof TextView && !(first instanceof Button)) {
                            TextView title = (TextView) first;
                            title.setTextColor(FILL);
                            title.setTypeface(Typeface.DEFAULT_BOLD);
                            title.setTextSize(
                                    tv(ctx) ? 23 : 21);
                            String word = title.getText().toString().toLowerCase(Locale.ROOT);
                            // This return ends the whole method, since nothing follows. Only
                            // titles mentioning these words get an icon: "bouquet" gets layers,
                            // the others a gear.
                            if (!word.contains("param") && !word.contains("option") && !word.contains("réglage")
                                    && !word.contains("bouquet")) return;
                            title.setCompoundDrawablesWithIntrinsicBounds(
                                    new Mark(
                                            ctx,
                                            word.contains("bouquet") ? "layers" : "gear",
                                            PINK,
                                            23),
                                    null, null, null);
                            title.setCompoundDrawablePadding(dp(ctx, 10));
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            warning("panneau", e);
        }
    }

    /** Sur mobile, cadre l'affiche de détail en remplissage par une
     * matrice : calée près du haut pour une image haute, vers le milieu
     * sinon. Le cadrage est recalculé à chaque nouvelle taille ou image.
     */
    public static void detailArt(ImageView art) {
        // Does nothing on TV. The listener stays registered for the view's life and always returns
        // true, so drawing is never cancelled.
        if (tv(art.getContext())) return;
        art.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    Drawable last;
                    int x, y;

                    @Override
                    public boolean onPreDraw() {
                        Drawable drawable =
                                art.getDrawable();
                        // Waits until there is a drawable and a laid-out size.
                        if (drawable == null
                                || art.getWidth() == 0
                                || art.getHeight() == 0) return true;
                        // Recomputes only when the drawable object or the view size has changed
                        // since the last pass.
                        if (drawable == last
                                && x == art.getWidth()
                                && y == art.getHeight())
                            return true;
                        last = drawable;
                        x = art.getWidth();
                        y = art.getHeight();
                        int w =
                                drawable
                                        .getIntrinsicWidth(),
                                h = drawable
                                        .getIntrinsicHeight();
                        // Drawables with no intrinsic size keep their current scale type.
                        if (w <= 0 || h <= 0) return true;
                        // Example: a 1080×600 view with a 1000×1500 poster gets scale max(1.08,
                        // 0.4) = 1.08, size 1080×1620, x shift 0 and y shift (600 − 1620) × 0.085
                        // = −86.7, keeping the top. A 1600×900 image gets scale 0.675, height
                        // 607.5 and y shift ≈ −3.5, almost centered.
                        float scale = Math.max(
                                x / (float) w, y / (float) h);
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale, scale);
                        matrix.postTranslate(
                                (x - w * scale) * .5f,
                                (y - h * scale)
                                        * (w < h ? .085f : .46f));
                        art.setScaleType(
                                ImageView.ScaleType.MATRIX);
                        art.setImageMatrix(matrix);
                        return true;
                    }
                });
    }

    /** Recolore récursivement les commandes du lecteur, repérées par
     * leur identifiant de ressource.
     */
    static void controls(View view) {
        // Recurses through every descendant with no stop, identifying views by resource entry name
        // through id. Each check is independent, so one view can match several.
        String identity = id(view);
        Context ctx = view.getContext();
        if ("playerControllerRoot".equals(identity))
            view.setBackground(fade(GradientDrawable.Orientation.TOP_BOTTOM, 0x97000000, 0x10000000, 0x33000000, 0xf908090e));
        if ("exo_progress".equals(identity)) {
            // Each setter is tried separately, so a missing one does not skip the others.
            for (String method : new String[] { "setPlayedColor", "setScrubberColor", "setBufferedColor", "setUnplayedColor" }) {
                try {
                    view.getClass().getMethod(method, int.class).invoke(
                            view,
                            method.equals("setPlayedColor") ? PINK
                                    : method.equals("setScrubberColor") ? FILL
                                    : method.equals("setBufferedColor") ? 0x9ac4c3ce
                                    : 0x5a939399);
                } catch (
                        Exception ignore) {
                }
            }
        }
        if (view instanceof ImageButton) {
            // The play/pause button gets a near-white background and a dark icon; every other
            // image button gets translucent dark grey and a white icon.
            boolean primary = identity.equals("exo_play_pause");
            view.setBackground(focus(ctx, primary ? 0xefffffff : 0x8123262f, primary ? FILL : 0xff462d40, 32, PINK));
            ((ImageButton) view).setImageTintList(ColorStateList.valueOf(primary ? BASE : FILL));
        }
        if (view instanceof TextView && identity.startsWith("exo_")) ((TextView) view).setTextColor(FILL);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) controls(group.getChildAt(index));
        }
    }

    /** Habille l'écran de lecture une fois la vue posée : commandes,
     * panneau d'épisode suivant et panneau d'erreur.
     */
    public static void player(Activity activity) {
        // Posted so it runs after the content is attached, and skipped if the activity is already
        // finishing. Order: controls, then Antenne.player, then the two panels read from the
        // binding field. An exception stops the remaining steps and is logged as "lecture".
        View root = activity.findViewById(android.R.id.content);
        root.post(() -> {
            try {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                controls(root);
                Antenne.player(activity);
                Object binding = field(activity, "binding");
                View nextEpisode = (View) field(binding, "nextEpisodePanel");
                nextEpisode.setBackground(bg(activity, 0xf5161922, 14));
                tune(nextEpisode, false);
                View error = (View) field(binding, "playerErrorPanel");
                error.setBackground(bg(activity, 0xf5101218, 14));
                tune(error, false);
            } catch (Exception e) {
                warning("lecture", e);
            }
        });
    }

    /** Pictogramme vectoriel choisi par nom, dessiné dans une grille de
     * 24 unités ; une croix par défaut.
     */
    static class Mark extends Drawable {
        /**
         * side is fixed in the constructor and gives both intrinsic dimensions; color is applied
         * at each draw.
         */
        final String shape;
        int color, side;
        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

        Mark(Context c, String shape, int color, int dp) {
            this.shape = shape;
            this.color = color;
            this.side = Style.dp(c, dp);
        }

        @Override
        public int getIntrinsicWidth() {
            return side;
        }

        @Override
        public int getIntrinsicHeight() {
            return side;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int value) {
            pen.setAlpha(value);
        }

        @Override
        public void setColorFilter(ColorFilter value) {
            pen.setColorFilter(value);
        }

        /**
         * Draws a polyline through consecutive coordinate pairs on the 24-unit grid, so n pairs
         * give n − 1 segments; an odd count would read past the array.
         */
        void line(Canvas canvas, float... points) {
            for (int index = 2;
                 index < points.length;
                 index += 2)
                canvas.drawLine(
                        points[index - 2],
                        points[index - 1],
                        points[index],
                        points[index + 1],
                        pen
                );
        }

        /**
         * Closed, filled polygon. It leaves the pen in FILL style, and draw resets STROKE at the
         * start of every call.
         */
        void solid(Canvas canvas, float... points) {
            Path path = new Path();
            path.moveTo(
                    points[0],
                    points[1]
            );
            for (
                    int index = 2;
                    index < points.length;
                    index += 2
            )
                path.lineTo(
                        points[index],
                        points[index + 1]
                );
            path.close();
            pen.setStyle(
                    Paint.Style.FILL
            );
            canvas.drawPath(
                    path,
                    pen
            );
        }

        @Override
        public void draw(Canvas canvas) {
            // Draws in the largest centered square. Bounds of 60×40 give size 40, a 10 px shift
            // right and scale 40/24, so one grid unit is about 1.67 px.
            Rect bounds = getBounds();
            float size =
                    Math.min(
                            bounds.width(),
                            bounds.height()
                    );
            canvas.save();
            canvas.translate(
                    bounds.exactCenterX()
                            - size / 2,

                    bounds.exactCenterY()
                            - size / 2
            );
            canvas.scale(
                    size / 24f,
                    size / 24f
            );
            pen.setColor(color);
            // Stroke width is in grid units, since the canvas is already scaled.
            pen.setStrokeWidth(1.95f);
            pen.setStrokeJoin(
                    Paint.Join.ROUND
            );
            pen.setStrokeCap(
                    Paint.Cap.ROUND
            );
            pen.setStyle(Paint.Style.STROKE);
            // Any name not listed falls to the default glyph.
            switch (shape) {
                case "Accueil":
                    line(
                            canvas,
                            3, 10,12,3,
                            21,10,
                            21,20,
                            3,20,
                            3,10
                    );
                    line(
                            canvas,
                            9, 16,
                            15, 16
                    );
                    break;
                case "search":
                    canvas.drawCircle(10,10,7.4f,pen);
                    line(
                            canvas,
                            15.6f,15.6f,
                            21,21
                    );
                    break;
                case "Films":
                    canvas.drawRoundRect(
                            2.5f,
                            4,
                            21.5f,
                            20,
                            2,
                            2,
                            pen);
                    line(
                            canvas,
                            3, 10,21,10
                    );
                    for (
                            int x = 4;
                            x <= 17;
                            x += 6
                    ) line(
                            canvas,
                            x,4,
                            x + 3, 10
                    );
                    break;
                case "Séries":
                    canvas.drawRoundRect(
                            2,7,22,20,
                            2,2,
                            pen
                    );
                    line(
                            canvas,
                            6, 3, 18, 3
                    );
                    solid(
                            canvas,
                            10,
                            10,
                            10,17,
                            16,13.5f
                    );
                    break;
                case "Direct":
                    // The loop runs for radii 5 and 10. Each pass draws a right arc from −44° and
                    // a left arc from 136°, both 88° wide, around a filled center dot.
                    for (
                            int radius = 5;
                            radius < 11;
                            radius += 5
                    ) {
                        float edge =
                                12 - radius;
                        float opposite =
                                12 + radius;
                        canvas.drawArc(
                                edge,
                                edge,
                                opposite,
                                opposite,
                                -44,
                                88,
                                false,
                                pen
                        );
                        canvas.drawArc(
                                edge,
                                edge,
                                opposite,
                                opposite,
                                136,
                                88,
                                false,
                                pen
                        );
                    }
                    pen.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(12,12,1.8f,pen);
                    break;
                case "Ma liste":
                    line(
                            canvas,
                            5,3,
                            19, 3,
                            19,21,
                            12,16,
                            5,21,
                            5, 3
                    );
                    break;
                case "LF":
                    solid(
                            canvas,
                            0,19,
                            6.3f,5,
                            10.4f,5,
                            5.6f,15.7f,
                            9.3f,15.7f,
                            14.1f,5,
                            24,5,
                            22.4f,8.5f,
                            16.9f,8.5f,
                            15.8f,11,
                            21,11,
                            19.5f,14.3f,
                            14.2f,14.3f,
                            12,19
                    );
                    break;
                case "play":
                    solid(
                            canvas,
                            5,3,
                            21,12,
                            5,21
                    );
                    break;
                case "profile":
                    canvas.drawCircle(
                            12,8,4,
                            pen
                    );
                    // Angles run clockwise with y pointing down, so 183° to 357° is the upper half
                    // of the oval below the head.
                    canvas.drawArc(4,14,20,26,183,174,false,pen);
                    break;
                case "next":
                    line(
                            canvas,
                            9,5,
                            16,12,
                            9,19
                    );
                    break;
                case "info":
                    canvas.drawCircle(
                            12,12,
                            9.5f,
                            pen
                    );
                    line(
                            canvas,
                            12.0f,
                            11.0f,
                            12.0f,
                            17.0f
                    );
                    canvas.drawPoint(
                            12.0f,
                            7.0f,
                            pen
                    );
                    break;
                case "layers":
                    line(
                            canvas,
                            2,8,
                            12,3,
                            22,8,
                            12,13,
                            2,8
                    );
                    line(
                            canvas,
                            2,13,
                            12,18,
                            22,13
                    );
                    line(
                            canvas,
                            3,17,
                            12,22,
                            21,17
                    );
                    break;
                case "gear":
                    canvas.drawCircle(
                            12,12,
                            7,pen
                    );
                    canvas.drawCircle(
                            12,12,
                            2.4f,
                            pen
                    );
                    // Each of the eight teeth is a short line at the top, followed by a 45° turn
                    // around the center. The turns add up to 360°, and restore undoes them.
                    for (
                            int tooth = 0;
                            tooth < 8;
                            tooth++
                    ) {
                        line(
                                canvas,
                                12f,2f,
                                12f,5f
                        );
                        canvas.rotate(
                                45,
                                12,
                                12
                        );
                    }
                    break;
                case "more":
                    // A thick stroke with round caps turns each point into a dot; draw resets the
                    // width on its next call.
                    pen.setStrokeWidth(3.2f);
                    canvas.drawPoint(12,5,pen);
                    canvas.drawPoint(12,12,pen);
                    canvas.drawPoint(12,19,pen);
                    break;
                default:
                    // A plus sign drawn as one polyline that retraces through the center.
                    line(
                            canvas,
                            5,12,
                            19, 12,
                            12,12,
                            12,5,
                            12,19
                    );
                    break;
            }
            // Undoes the translate, the scale and any gear rotation, so the caller's canvas is
            // unchanged.
            canvas.restore();
        }
    }

    /** Calque dessiné par-dessus une vignette : titre sur dégradé, rang
     * du classement, pastille et barre de reprise.
     */
    static final class Overlay extends View {
        /** Retire du titre le repère d'épisode (S01E02 et la suite). */
        static final Pattern EPISODE =
                Pattern.compile(
                        "(?i)\\s*[-–—]?\\s*S\\d+\\s*E\\d+.*$"

                );
        /**
         * Set by card before each invalidate; a null item means nothing is drawn.
         */
        CinemaItem item;
        int rank;
        String badge;
        boolean wide, live, caption;
        /**
         * The gradient is rebuilt only when the height changes; the caption fields cache the
         * shortened title.
         */
        private LinearGradient shade;

        private int shadeHeight;
        private String captionSource;
        private String captionText;

        private int captionWidth;
        private float captionSize;
        /**
         * One paint is shared by every part, so order matters. The caption clears the shader
         * before its text, and the rank leaves the style at FILL, which the badge and resume bar
         * rely on.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Context c) {
            super(c);
            // The overlay is purely visual, so accessibility services skip it.
            setImportantForAccessibility(
                    IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (item == null) return;
            int w = getWidth(), h = getHeight();
            boolean tv = tv(getContext());
            // On a phone at density 3, unit is 21 and line is max(3, 9) = 9; the floor keeps the
            // bar at least 3 px thick on low densities.
            int unit = Style.dp(getContext(), tv ? 10 : 7);
            int line = Math.max(3, Style.dp(getContext(), 3));
            if (caption) {
                // Darkens from 36% of the height down to the bottom, from transparent to nearly
                // opaque.
                if (shade == null
                        || shadeHeight != h) {
                    shade =
                            new LinearGradient(
                                    0,
                                    h * .36f,
                                    0,
                                    h,
                                    new int[]
                                            {
                                                    0,
                                                    0x99050910,
                                                    0xf8080a10
                                            },

                                    null,
                                    Shader.TileMode.CLAMP);

                    shadeHeight = h;
                }
                p.setShader(shade);
                canvas.drawRect(
                        0,
                        h * .36f,
                        w,
                        h,
                        p
                );
                p.setShader(null);
                p.setColor(Color.WHITE);
                p.setTypeface(
                        Typeface.DEFAULT_BOLD
                );
                // The smaller of 14 dp (18 on TV) and 9.2% of the width; a 301-pixel card at
                // density 3 gets min(42, 27.7) = 27.7.
                p.setTextSize(Math.min(
                        Style.dp(
                                getContext(),
                                tv ? 18 : 14
                        ),
                        w * .092f
                ));
                int maxWidth =
                        w - unit * 2;

                /* Le titre raccourci n'est recalculé que si le titre, la largeur ou la taille changent. */
                if (captionSource != item.title || captionWidth != maxWidth || captionSize != p.getTextSize()) {
                    String label =
                            EPISODE.matcher(
                                    item.title
                            ).replaceFirst("").trim();

                    if (label.isEmpty()) {
                        label = item.title;
                    }
                    int chars =
                            p.breakText(
                                    label,
                                    true,
                                    maxWidth,
                                    null
                            );
                    // When not all characters fit, one fewer is kept to make room for the
                    // ellipsis: 30 characters with 20 fitting give 19 plus "…". At least one
                    // character is always kept.
                    captionText =
                            chars < label.length()
                                    ? label.substring(
                                            0,
                                            Math.max(
                                                    1,
                                                    chars - 1
                                            )
                                    ) + "…"
                                    : label;

                    captionSource = item.title;
                    captionWidth = maxWidth;
                    captionSize = p.getTextSize();
                }
                // Baseline at density 3: wide non-live cards use h − 21 − 27 = h − 48, leaving
                // room for the resume bar; the others use h − 27.
                float y =
                        h - unit
                                - (wide
                                && !live
                                ? Style.dp(
                                        getContext(),
                                        6
                                ) + line
                                : Style.dp(
                                        getContext(),
                                        2
                                ));
                canvas.drawText(
                        captionText,
                        unit,
                        y,
                        p
                );
            }
            if (rank > 0) {
                // Text size is 36% of the card height, drawn at the bottom left twice at the same
                // spot: a white outline, then the dark fill.
                p.setTextSize(h * .36f);
                p.setTextAlign(Paint.Align.LEFT);
                p.setTypeface(
                        Typeface.create(
                                "sans-serif-black",
                                Typeface.BOLD
                        )
                );
                p.setColor(Color.WHITE);
                p.setStyle(
                        Paint.Style.STROKE
                );
                p.setStrokeWidth(
                        Style.dp(
                                getContext(),
                                2.4f
                        )
                );
                String text =
                        String.valueOf(rank);
                canvas.drawText(
                        text,
                        unit * .55f,
                        h - unit, p);
                p.setColor(0xff14151e);
                p.setStyle(
                        Paint.Style.FILL
                );
                /* Le chiffre plein se pose sur son contour blanc. */
                canvas.drawText(
                        text,
                        unit * .55f,
                        h - unit,
                        p
                );
            }
            // Badges appear only on portrait cards and live cards.
            if (badge != null && !badge.isEmpty()
                    && (!wide || live)) {
                p.setTextSize(
                        Style.dp(
                                getContext(),
                                10
                        )
                );
                p.setTypeface(
                        Typeface.DEFAULT_BOLD
                );
                float inset =
                        Style.dp(
                                getContext(),
                                4
                        );
                p.setColor(
                        0xe5bc1649
                );
                // Pill at density 3: inset 12, top 12, bottom 60, right edge at the text width +
                // 36 but no further than w − 12; the text starts at x 24 with baseline 47.3.
                canvas.drawRoundRect(
                        inset,
                        inset,
                        Math.min(
                                w - inset,
                                p.measureText(badge)
                                        + inset * 3
                        ),
                        inset * 5,
                        inset,
                        inset,
                        p
                );
                p.setColor(Color.WHITE);
                canvas.drawText(
                        badge,
                        inset * 2,
                        inset * 3.94f,
                        p
                );
            }
            // Drawn only when both values are positive. The ratio is capped at 1, so 30 s of 120 s
            // gives 0.25.
            if (item.resumePositionMs > 0
                    && item.resumeDurationMs > 0) {
                float ratio =
                        Math.min(
                                1,
                                item.resumePositionMs
                                        / (float)
                                        item.resumeDurationMs
                        );
                int barY =
                        h - (wide ? unit : line)
                                - line;
                p.setColor(0x70c5c7ca);
                float radius = line;
                canvas.drawRoundRect(
                        unit,
                        barY,
                        w - unit,
                        barY + line,
                        radius,
                        radius,
                        p
                );
                p.setColor(PINK);
                // On a 301-pixel card with unit 21, the track spans 21 to 280 and a 0.25 ratio
                // fills to 21 + 259 × 0.25 ≈ 85.8.
                canvas.drawRoundRect(
                        unit,
                        barY,
                        unit + (w - unit * 2)
                                * ratio,
                        barY + line,
                        radius,
                        radius,
                        p
                );
            }
        }
    }
}
