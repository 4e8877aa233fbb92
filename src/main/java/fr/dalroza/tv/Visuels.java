/*
 * Drives the ambient visuals of a detail stage: a hero fade-in, a tint taken from the hero bitmap,
 * backdrop art and a clear logo fetched for the chosen item, and a muted trailer preview. show is
 * the entry point. It calls cancel, stores the item key in last and keeps the current epoch as a
 * token. Every delayed or background callback compares that token with epoch, and usually checks
 * visible(), before touching views, so a later show or cancel turns stale work into a no-op.
 * Callbacks reach views through the main-looper timer or runOnUiThread. stopVideo tears the
 * preview down and is reached from cancel, errors, completion and the watch loop.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import org.json.JSONObject;

final class Visuels {
    final Activity activity; final FrameLayout stage; final ImageView hero, artwork, logo, peek; final TextView heading; final View backdrop, tint; final ViewGroup block; final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * last holds the key of the shown item; epoch grows on every cancel; texture and player belong
     * to the current preview only.
     */
    String last; TextureView texture; MediaPlayer player; int epoch;
    Visuels(Activity activity, FrameLayout stage, ImageView hero, TextView heading, View shield, ViewGroup block) { this.activity = activity; this.stage = stage; this.hero = hero; this.heading = heading; this.block = block;
        // artwork goes to index 1 and tint to index 2, stacking both above the stage's first
        // child.
        artwork = new ImageView(activity); artwork.setScaleType(ImageView.ScaleType.CENTER_CROP); stage.addView(artwork, 1, Style.frame(-1, -1, Gravity.CENTER));
        tint = new View(activity); stage.addView(tint, 2, Style.frame(-1, -1, Gravity.CENTER));
        // The logo takes the heading's slot and height in block; on TV it is 40% of the screen
        // width, otherwise full width.
        logo = new ImageView(activity); logo.setScaleType(Style.tv(activity) ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_CENTER); logo.setVisibility(View.GONE); block.addView(logo, block.indexOfChild(heading), new LinearLayout.LayoutParams(Style.tv(activity) ? (int) (Style.width(activity) * .40f) : -1, heading.getLayoutParams().height));
        peek = new ImageView(activity); peek.setScaleType(ImageView.ScaleType.CENTER_CROP); peek.setAlpha(0f); peek.setForeground(Style.fade(GradientDrawable.Orientation.TOP_BOTTOM, 0x7704080C, 0x6504080C, 0xFF04080C));
        // backdrop is read before peek is added at index 0, so it is the content's original first
        // child, and peek sits behind it.
        ViewGroup content = activity.findViewById(android.R.id.content); backdrop = content.getChildAt(0); if (Style.tv(activity)) content.addView(peek, 0, new FrameLayout.LayoutParams(-1, -1));
    }
    static void load(Activity activity, String url, ImageView view) {
        if (url == null || url.length() == 0 || activity.isFinishing() || activity.isDestroyed()) return;
        // Glide is reached by reflection, so a missing class or a failing call is only logged and
        // the view stays unchanged.
        try { Object request = Class.forName("com.bumptech.glide.Glide").getMethod("with", android.content.Context.class).invoke(null, activity); request = request.getClass().getMethod("load", String.class).invoke(request, url); request.getClass().getMethod("into", ImageView.class).invoke(request, view); }
        catch (Exception error) { Style.warning("illustration", error); }
    }
    void peek(CinemaItem item) {
        // Runs only on TV, for an item with an image, while the ambience option is on.
        if (!Style.tv(activity) || item.image == null || item.image.isEmpty() || !Foyer.options(activity).getBoolean("ambience", true)) return;
        backdrop.setBackgroundColor(0xD607090E); load(activity, item.image, peek); peek.animate().alpha(.90f).setDuration(240).start();
    }
    /**
     * Raising epoch invalidates tokens held by background work, which removeCallbacksAndMessages
     * cannot remove.
     */
    void cancel() { last = null; epoch++; timer.removeCallbacksAndMessages(null); stopVideo(); artwork.setVisibility(View.GONE); logo.setVisibility(View.GONE); heading.setVisibility(View.VISIBLE); tint.setBackground(null); }
    void show(CinemaItem item) {
        // Re-showing an item with the same key keeps the running visuals instead of restarting
        // them.
        if (item == null) { cancel(); return; } if (item.key().equals(last)) return; cancel(); last = item.key(); int token = epoch;
        hero.animate().cancel(); hero.setAlpha(.74f); hero.animate().alpha(1f).setDuration(250).start();
        // Kid mode still gets the tint at 450 ms but stops before any metadata fetch.
        if (Foyer.options(activity).getBoolean("ambience", true)) timer.postDelayed(() -> tone(0), 450); if (Foyer.kid(activity)) return;
        timer.postDelayed(() -> {
            if (!visible() || token != epoch) return;
            try {
                // The catalog is read from the activity's "catalog" field; only resolved movies
                // and series go on.
                CinemaCatalog catalog = (CinemaCatalog) Style.field(activity, "catalog"); CinemaItem resolved = Studio.resolve(catalog, item); if (resolved == null || !("MOVIE".equals(resolved.type) || "SERIES".equals(resolved.type))) return;
                // The fetch runs on the worker thread; a null result ends the work silently.
                Antenne.worker.execute(() -> { JSONObject info = Antenne.fetch(activity, resolved); if (info == null) return; activity.runOnUiThread(() -> {
                    if (token != epoch || !visible()) return;
                    // The logo URL falls back from clearlogo to logo_url to logo; the local
                    // backdrop hides the field of the same name.
                    String backdrop = info.optString("backdrop_path", ""), clear = info.optString("clearlogo", info.optString("logo_url", info.optString("logo", ""))); if (!backdrop.isEmpty()) { artwork.setImageDrawable(null); artwork.setVisibility(View.VISIBLE); load(activity, backdrop, artwork); }
                    // The heading is swapped for the logo only if the image loaded with a positive
                    // intrinsic width 950 ms later; the heading text becomes the logo's content
                    // description.
                    if (!clear.isEmpty()) { logo.setImageDrawable(null); load(activity, clear, logo); timer.postDelayed(() -> { if (token == epoch && logo.getDrawable() != null && logo.getDrawable().getIntrinsicWidth() > 0) { heading.setVisibility(View.GONE); logo.setContentDescription(heading.getText()); logo.setVisibility(View.VISIBLE); } }, 950); }
                    String trailer = info.optString("trailer_url", info.optString("trailer", "")); if (!trailer.isEmpty()) timer.postDelayed(() -> { if (token == epoch && visible()) preview(trailer); }, 2200);
                }); });
            } catch (Exception error) { Style.warning("visuels", error); }
        }, 1350);
    }
    /**
     * The stage counts as visible while its top is above minus a quarter of its height, e.g.
     * height 800 gives a limit of -200, so y = -250 returns false.
     */
    boolean visible() { if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus() || !stage.isShown()) return false; int[] place = new int[2]; stage.getLocationOnScreen(place); return place[1] > -stage.getHeight() / 4; }
    void tone(int attempt) {
        try {
            // If the hero has no bitmap yet, it retries every 650 ms, checking at most four times
            // in all.
            Drawable drawable = hero.getDrawable(); if (!(drawable instanceof BitmapDrawable)) { if (attempt < 3) timer.postDelayed(() -> tone(attempt + 1), 650); return; }
            // Hardware bitmaps can't be read with getPixel, so one is scaled to 8x8, copied to
            // ARGB_8888 and sampled at (3,3); other bitmaps are sampled a third of the way in.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap(); if (bitmap == null || bitmap.isRecycled()) return; int color; if (bitmap.getConfig() == Bitmap.Config.HARDWARE) { Bitmap small = Bitmap.createScaledBitmap(bitmap, 8, 8, true), copy = small.copy(Bitmap.Config.ARGB_8888, false); color = copy.getPixel(3, 3); copy.recycle(); if (small != bitmap) small.recycle(); } else color = bitmap.getPixel(bitmap.getWidth() / 3, bitmap.getHeight() / 3);
            // Saturation rises by 0.22 up to 0.80 and brightness is fixed at 0.46; the gradient
            // runs from alpha 72 at the top through 0 to 89 at the bottom.
            float[] hsv = new float[3]; Color.colorToHSV(color, hsv); hsv[1] = Math.min(.80f, hsv[1] + .22f); hsv[2] = .46f; tint.setBackground(Style.fade(GradientDrawable.Orientation.TOP_BOTTOM, Color.HSVToColor(72, hsv), 0, Color.HSVToColor(89, hsv)));
        } catch (Exception ignored) { }
    }
    void preview(String value) {
        if (!Foyer.options(activity).getBoolean("preview", true)) return;
        try {
            java.net.URI uri = java.net.URI.create(value); if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || !uri.getPath().toLowerCase(java.util.Locale.ROOT).matches(".*\\.(mp4|m3u8|webm)") || uri.getPath().matches(".*/(live|movie|series)/.*")) return;
            // Previews never play on a metered network.
            ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE); if (network == null || network.isActiveNetworkMetered()) return;
            // The new view starts fully transparent and only fades in once playback starts.
            stopVideo(); TextureView view = new TextureView(activity); texture = view; view.setAlpha(0f);
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() { public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // A listener whose view has since been replaced does nothing.
                if (texture != view) return; MediaPlayer media = new MediaPlayer(); player = media;
                try { Surface video = new Surface(surface); media.setSurface(video); video.release(); media.setVolume(0f, 0f); media.setOnErrorListener((unused, what, extra) -> { if (player == unused) stopVideo(); return true; });
                    // Center-crop: for a 1920x1080 view and 640x480 source, scale is max(3, 2.25)
                    // = 3, giving factors 1 and 1.333, so the extra height is cropped around the
                    // center.
                    media.setOnVideoSizeChangedListener((unused, sourceWidth, sourceHeight) -> { if (sourceWidth > 0 && sourceHeight > 0) { float scale = Math.max(width / (float) sourceWidth, height / (float) sourceHeight); android.graphics.Matrix matrix = new android.graphics.Matrix(); matrix.setScale(sourceWidth * scale / width, sourceHeight * scale / height, width / 2f, height / 2f); view.setTransform(matrix); } });
                    // Playback starts only if this player is still current and the stage is
                    // visible; otherwise it is released.
                    media.setOnPreparedListener(unused -> { if (player == unused && visible()) { unused.start(); view.animate().alpha(1f).setDuration(340).start(); watch(0); } else if (unused == player) stopVideo(); }); media.setOnCompletionListener(unused -> { if (unused == player) stopVideo(); }); media.setDataSource(value); media.prepareAsync();
                } catch (Exception error) { stopVideo(); }
            } public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { } public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { if (view == texture) stopVideo(); return true; } public void onSurfaceTextureUpdated(SurfaceTexture surface) { } });
            // Inserted at index 2, the video sits above artwork and below tint, which moves to
            // index 3.
            stage.addView(view, 2, Style.frame(-1, -1, Gravity.CENTER));
        } catch (Exception error) { stopVideo(); }
    }
    /**
     * Each tick is 250 ms, so playback stops after 72 ticks (about 18 s) or as soon as the stage
     * stops being visible.
     */
    void watch(int seconds) { if (player == null) return; if (visible() && seconds < 72) timer.postDelayed(() -> watch(seconds + 1), 250); else stopVideo(); }
    /**
     * Fields are cleared before release and removal, so callbacks comparing player or texture
     * treat this preview as stale, and onSurfaceTextureDestroyed does not call back in.
     */
    void stopVideo() { MediaPlayer media = player; player = null; if (media != null) { try { media.release(); } catch (Exception ignored) { } } TextureView view = texture; texture = null; if (view != null) stage.removeView(view); }
}
