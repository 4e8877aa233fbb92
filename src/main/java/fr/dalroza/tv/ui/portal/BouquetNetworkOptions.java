/*
 * The "bouquet network" setting of the application menu: a sheet offering every network or Wi-Fi
 * only. The choice goes to the plain preferences "bouquet_network", key "wifi", which
 * CatalogRefreshJob reads on every submit and run and PortalViewModel reads for its waiting
 * message. A changed choice then asks the view model for a new sync, so the pending refresh job
 * is scheduled again with the new network requirement; that request is skipped when the session
 * no longer belongs to the source the sheet was opened for.
 */
package fr.dalroza.tv.ui.portal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import fr.dalroza.tv.Style;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.ui.common.UiActionSheet;
import fr.dalroza.tv.utils.SourceScope;

/** Choix du réseau utilisé pour actualiser le bouquet. */
final class BouquetNetworkOptions {
    private BouquetNetworkOptions() {}

    static void show(Activity activity, SessionManager session, String sourceKey,
            PortalViewModel viewModel) {
        SharedPreferences prefs = activity.getSharedPreferences("bouquet_network",
                Context.MODE_PRIVATE);
        boolean wifi = prefs.getBoolean("wifi", false);
        UiActionSheet sheet = new UiActionSheet(activity, "Réseau du bouquet",
                new String[] {"Wi-Fi et données mobiles", "Wi-Fi uniquement"}, null,
                wifi ? 1 : 0, (dialog, which) -> {
                    boolean chosen = which == 1;
                    if (chosen == prefs.getBoolean("wifi", false)) return;
                    prefs.edit().putBoolean("wifi", chosen).apply();
                    if (session.isLoggedIn() && sourceKey.equals(
                            SourceScope.key(session.getServer(), session.getUser()))) {
                        viewModel.syncData(session.getServer(), session.getUser(),
                                session.getPass());
                    }
                });
        sheet.show();
        Style.sheet(sheet);
    }
}
