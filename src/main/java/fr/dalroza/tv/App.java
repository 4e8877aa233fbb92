/*
 * Application subclass that stores itself in a static field and creates the app-wide services at
 * startup: incident reporting, device presence tracked through activity lifecycle callbacks, the
 * update manager and the database. Every getter returns null until onCreate has run.
 */
package fr.dalroza.tv;

import android.app.Application;

import fr.dalroza.tv.data.local.AppDatabase;
import fr.dalroza.tv.diagnostics.Incidents;
import fr.dalroza.tv.support.SupportReports;
import fr.dalroza.tv.update.UpdateManager;

public class App extends Application {

    private static App instance;
    private AppDatabase database;
    private UpdateManager updates;
    private DevicePresence devicePresence;

    public DevicePresence presence() {
        return devicePresence;
    }

    public UpdateManager getUpdates() {
        return updates;
    }

    public static App getInstance() {
        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that code run by the services created below can already reach
        // App.getInstance().
        instance = this;
        Incidents.initialize(this);
        SupportReports.installCrashMarker(this);
        devicePresence = new DevicePresence(this);
        registerActivityLifecycleCallbacks(devicePresence);
        updates = new UpdateManager(this);
        database = AppDatabase.getInstance(this);
    }
}
