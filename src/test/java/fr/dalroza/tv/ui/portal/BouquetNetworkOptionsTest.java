package fr.dalroza.tv.ui.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.ui.common.UiActionSheet;
import fr.dalroza.tv.utils.SourceScope;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The Wi-Fi-only choice holds the catalogue sync on a mobile network, and lifting it frees it. */
@RunWith(RobolectricTestRunner.class)
public class BouquetNetworkOptionsTest {
    private static final String WAIT = "En attente du Wi-Fi pour actualiser le bouquet";

    @Test public void wifiOnlyHoldsTheSyncOnAMeteredNetwork() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SessionManager session = new SessionManager(activity);
        session.saveSession("http://localhost:8089", "alice", "alice-pass");
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities mobile = ShadowNetworkCapabilities.newInstance();
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), mobile);
        PortalViewModel model = new PortalViewModel();
        String source = SourceScope.key(session.getServer(), session.getUser());

        choose(activity, session, source, model, 1);
        assertTrue(activity.getSharedPreferences("bouquet_network", Context.MODE_PRIVATE).getBoolean("wifi", false));
        assertEquals(WAIT, awaitStatus(model, null));
        assertTrue(pendingSync(activity).getRequiredNetwork().hasTransport(NetworkCapabilities.TRANSPORT_WIFI));

        choose(activity, session, source, model, 0);
        assertEquals("Actualisation demandée", awaitStatus(model, WAIT));
        JobInfo freed = pendingSync(activity);
        assertFalse(freed.getRequiredNetwork() != null
                && freed.getRequiredNetwork().hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
    }

    private static void choose(AppCompatActivity activity, SessionManager session, String source,
            PortalViewModel model, int row) {
        BouquetNetworkOptions.show(activity, session, source, model);
        ListView list = ((UiActionSheet) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static String awaitStatus(PortalViewModel model, String previous) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String status = model.syncStatus.getValue();
            if (status != null && !status.equals(previous)) return status;
            Thread.sleep(50);
        }
        return model.syncStatus.getValue();
    }

    private static JobInfo pendingSync(Context context) {
        return context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
    }
}
