/*
 * The Room database of the local catalogue: the account, categories, live channels, movies,
 * series, episodes and media-category links, reached through catalogDao. getInstance keeps one
 * database per application, created on first use.
 */
package fr.dalroza.tv.data.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.data.local.entity.AccountEntity;
import fr.dalroza.tv.data.local.entity.CategoryEntity;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.data.local.entity.LiveChannelEntity;
import fr.dalroza.tv.data.local.entity.MediaCategoryEntity;
import fr.dalroza.tv.data.local.entity.MovieEntity;
import fr.dalroza.tv.data.local.entity.SeriesEntity;

@Database(entities = {AccountEntity.class, CategoryEntity.class, LiveChannelEntity.class,
        MovieEntity.class, SeriesEntity.class, EpisodeEntity.class, MediaCategoryEntity.class},
        version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;
    private static Context owner;

    public abstract CatalogDao catalogDao();

    /**
     * The instance belongs to the application context it was built for; a new application (each
     * Robolectric run is one) gets its own.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || owner != application) {
            instance = Room.databaseBuilder(application, AppDatabase.class, "catalogue.db").build();
            owner = application;
        }
        return instance;
    }
}
