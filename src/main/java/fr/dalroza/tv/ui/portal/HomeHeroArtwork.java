/*
 * Loads the portal hero's picture with Glide into a target of its own rather than straight into
 * the ImageView, so a result is applied only while the caller's stillCurrent check holds: a hero
 * that changed, or a portal that closed, while the picture downloaded is left alone. Provider
 * images may be relative to the source's server; resolve turns them into an absolute http(s)
 * address or "" when nothing usable remains, and HomeHighlights uses the same test to decide
 * whether an item has artwork. The request runs on the application's Glide manager, so cancel
 * and close clear it themselves.
 */
package fr.dalroza.tv.ui.portal;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.ui.portal.cinema.CinemaHeroView;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;

/** Image du héros d’accueil, appliquée seulement si le héros n’a pas changé. */
public final class HomeHeroArtwork {
    private Context context;
    private CustomTarget<Drawable> pending;
    private boolean closed;

    /**
     * An absolute http(s) address is kept; any other text is resolved against baseUrl. Blank
     * images, other schemes and unparsable values give "".
     */
    public static String resolve(String image, String baseUrl) {
        if (image == null || image.trim().isEmpty()) return "";
        String value = image.trim();
        HttpUrl absolute = HttpUrl.parse(value);
        if (absolute != null) return absolute.toString();
        // A value with a scheme of its own (data:, file:, content:) is not a provider picture.
        if (value.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) return "";
        HttpUrl base = baseUrl == null ? null : HttpUrl.parse(baseUrl.trim());
        HttpUrl resolved = base == null ? null : base.resolve(value);
        return resolved == null ? "" : resolved.toString();
    }

    /**
     * Starts loading the item's picture, sized to the hero's width and artwork height once the
     * hero is laid out. Nothing is loaded when the picture cannot be resolved, so the hero keeps
     * its generated background.
     */
    public void show(Activity activity, CinemaHeroView hero, ImageView image, CinemaItem item,
            SessionManager session, BooleanSupplier stillCurrent) {
        cancel();
        if (closed) return;
        String url = resolve(item.image, session.getServer());
        if (url.isEmpty()) return;
        context = activity.getApplicationContext();
        int width = hero.getWidth() > 0 ? hero.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels;
        CustomTarget<Drawable> target = new CustomTarget<Drawable>(width, hero.artworkHeight(width)) {
            private Drawable shown;

            @Override public void onResourceReady(@NonNull Drawable resource,
                    @Nullable Transition<? super Drawable> transition) {
                if (pending == this && !closed && stillCurrent.getAsBoolean()) {
                    shown = resource;
                    image.setImageDrawable(resource);
                }
            }

            // Glide may reuse the picture after this call, so the view lets go of it.
            @Override public void onLoadCleared(@Nullable Drawable placeholder) {
                if (shown != null && image.getDrawable() == shown) image.setImageDrawable(null);
                shown = null;
            }
        };
        pending = target;
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(target);
    }

    /** Drops the load in flight, if any. */
    public void cancel() {
        CustomTarget<Drawable> target = pending;
        pending = null;
        if (target != null && context != null) Glide.with(context).clear(target);
    }

    /** Called when the portal is destroyed: cancels and ignores any later show. */
    public void close() {
        closed = true;
        cancel();
    }
}
