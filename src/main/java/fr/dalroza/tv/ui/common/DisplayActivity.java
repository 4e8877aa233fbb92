/*
 * Decides, before resources are loaded, whether an activity uses television or phone resources.
 * The choice comes from the boolean "television" in "display_preferences", which defaults to the
 * detected device type, unless a subclass forces television. attachBaseContext wraps the base
 * context in a configuration whose UI mode type reflects that choice, onCreate locks orientation,
 * and onStart recreates the activity if the stored choice changed while it was stopped.
 * chooseDisplayMode and chooseFrame show pickers that write these preferences and recreate the
 * activity.
 */
package fr.dalroza.tv.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Activity base that resolves television versus phone resources before the first frame. */
public abstract class DisplayActivity extends AppCompatActivity {
    /**
     * The choice applied in attachBaseContext; compared with the stored preference to decide
     * whether a recreate is needed.
     */
    private boolean television;

    /** Reports whether the device runs in television UI mode or declares leanback support. */
    protected static boolean deviceIsTelevision(Context context) {
        // Prefers the application context so that an activity whose own configuration was
        // overridden here does not report its forced mode as the device's.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        return (applicationContext.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private boolean selected(Context context) {
        // Forcing subclasses ignore the stored preference entirely.
        if (forceTelevisionResources(context)) return true;
        return context.getSharedPreferences("display_preferences", Context.MODE_PRIVATE)
                .getBoolean("television", deviceIsTelevision(context));
    }

    @Override
    protected void attachBaseContext(Context base) {
        television = selected(base);
        Configuration configuration = new Configuration();
        // Zero is the unset value, so the user's font scale is kept and only uiMode is overridden.
        configuration.fontScale = 0;
        // Keeps the night-mode bits from the base configuration and replaces only the type bits,
        // so dark mode still follows the system.
        configuration.uiMode = (base.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                | (television ? Configuration.UI_MODE_TYPE_TELEVISION
                : Configuration.UI_MODE_TYPE_NORMAL);
        // This must happen here, before any resources are created, for the television or phone
        // qualifiers to be picked.
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    protected boolean forceTelevisionResources(Context context) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Television resources, or a real television device, lock landscape; everything else uses
        // the subclass's phone orientation.
        int orientation = television || deviceIsTelevision(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : phoneOrientation();
        if (getRequestedOrientation() != orientation) setRequestedOrientation(orientation);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Another activity may have changed the preference; recreate() runs attachBaseContext
        // again with the new choice.
        if (selected(this) != television) recreate();
    }

    protected int phoneOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private void chooseFrame() {
        SharedPreferences preferences = getSharedPreferences("display_preferences", MODE_PRIVATE);
        // Margin percentages. An unknown stored value leaves the selection at index 1, the default
        // of 5.
        int[] margins = {2, 5, 8, 10};
        int current = preferences.getInt("tvMargin", 5);
        int selected = 1;
        for (int i = 0; i < margins.length; i++) if (margins[i] == current) selected = i;
        new UiActionSheet(this, "Marge autour des commandes", new String[]{
                "2 % · Plus d’espace", "5 % · Standard", "8 % · Bords rognés",
                "10 % · Bords très rognés"}, null, selected, (ignored, which) -> {
                    // Writes and recreates only on an actual change, so picking the current margin
                    // does nothing.
                    if (margins[which] != current) {
                        preferences.edit().putInt("tvMargin", margins[which]).apply();
                        recreate();
                    }
                }).show();
    }

    /** Lets users override the detected display mode. */
    protected final void chooseDisplayMode() {
        SharedPreferences preferences = getSharedPreferences("display_preferences", MODE_PRIVATE);
        // Index 0 when no preference is stored (automatic), otherwise 2 for the applied television
        // mode and 1 for mobile.
        int current = !preferences.contains("television") ? 0 : television ? 2 : 1;
        String[] labels = television
                ? new String[]{"Automatique", "Mobile", "Télévision", "Régler les bords de l’écran"}
                : new String[]{"Automatique", "Mobile", "Télévision"};
        UiActionSheet sheet = new UiActionSheet(this, "Mode d’affichage",
                labels, null, current, (ignored, which) -> {
                    // The fourth entry exists only in television mode and opens the margin picker
                    // without changing the display mode.
                    if (which == 3) {
                        chooseFrame();
                        return;
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    // Automatique removes the key so that detection supplies the default again.
                    if (which == 0) editor.remove("television");
                    else editor.putBoolean("television", which == 2);
                    editor.apply();
                    // Recreates only if the effective mode changes; choosing Automatique on a
                    // television already in television mode keeps the activity.
                    if (selected(this) != television) recreate();
                });
        sheet.show();
        // Focusing the list and selecting the current row lets a remote start from the active
        // option.
        sheet.getListView().requestFocus();
        sheet.getListView().setSelection(current);
    }
}
