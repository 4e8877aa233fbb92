/*
 * Keeps the device's ten-digit personal code in the private "lf_gate" preferences and shows it in
 * a profile dialog that can also open the playback history.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONObject;

/** Personal access code stored on this device. */
public final class Profil {
    public static void store(Context context, JSONObject result) {
        String profile = result.optString("code");
        // Anything other than exactly ten digits is ignored, so the code stored earlier stays.
        if (profile.matches("[0-9]{10}"))
            context.getSharedPreferences("lf_gate", Context.MODE_PRIVATE)
                    .edit().putString("profil", profile).apply();
    }

    public static void show(Activity activity) {
        String profile = activity.getSharedPreferences("lf_gate", Context.MODE_PRIVATE)
                .getString("profil", "");
        // Shown as two groups of five, e.g. 0123456789 becomes "01234  56789"; a missing or
        // invalid code shows a prompt instead.
        String message = profile.matches("[0-9]{10}")
                ? "Mon code personnel\n\n" + profile.substring(0, 5) + "  " + profile.substring(5)
                        + "\n\nAppareil activé. Communique ce code uniquement à ton administrateur."
                : "Rouvre Canal Nova en ligne pour afficher ton code.";
        // The neutral button opens Lectures.show, which defaults to the history tab.
        new AlertDialog.Builder(activity)
                .setTitle("Mon profil")
                .setMessage(message)
                .setNeutralButton("Historique de lecture", (dialog, which) -> Lectures.show(activity))
                .setPositiveButton("Fermer", null)
                .show();
    }
}
