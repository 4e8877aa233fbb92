/*
 * Builds the first browse rows from whatever movies, series and live channels the local catalogue
 * already holds, taking the types in that order. For each type it reads a preview set of items and
 * groups them by category using stored membership links. Items without a link fall back to their
 * own category field. It then walks the type's categories in DAO order and emits up to three rows
 * per type, each holding at most 12 items.
 */
package fr.dalroza.tv.ui.portal;

import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.data.local.entity.CategoryEntity;
import fr.dalroza.tv.data.local.entity.LiveChannelEntity;
import fr.dalroza.tv.data.local.entity.MediaCategoryEntity;
import fr.dalroza.tv.data.local.entity.MovieEntity;
import fr.dalroza.tv.data.local.entity.SeriesEntity;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaRowsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** First rows made from data that has already reached the local catalogue. */
final class SavedBouquetPreview {
    /**
     * Returns an empty list when no type has preview items; a type with no items is skipped before
     * its membership and category queries.
     */
    static List<CinemaRowsAdapter.Row> read(CatalogDao dao) {
        List<CinemaRowsAdapter.Row> result = new ArrayList<>();
        for (String type : Arrays.asList("MOVIE", "SERIES", "LIVE")) {
            List<CinemaItem> items = new ArrayList<>();
            if ("MOVIE".equals(type)) {
                for (MovieEntity movie : dao.previewMovies("")) {
                    items.add(new CinemaItem(type, movie.id, movie.title, movie.poster,
                            movie.year, movie.category, movie.streamUrl));
                }
            } else if ("SERIES".equals(type)) {
                for (SeriesEntity series : dao.previewSeries("")) {
                    // Series items carry no stream URL and live channels carry no year.
                    items.add(new CinemaItem(type, series.id, series.title, series.poster,
                            series.year, series.category, null));
                }
            } else {
                for (LiveChannelEntity channel : dao.previewChannels("")) {
                    items.add(new CinemaItem(type, channel.id, channel.name, channel.logo,
                            null, channel.category, channel.streamUrl));
                }
            }
            if (items.isEmpty()) continue;

            // LinkedHashMap keeps read order; if two items share an id, the later one replaces the
            // earlier value but keeps the first position.
            Map<String, CinemaItem> byId = new LinkedHashMap<>();
            Map<String, List<CinemaItem>> byCategory = new LinkedHashMap<>();
            for (CinemaItem item : items) byId.put(item.id, item);
            Set<String> assigned = new HashSet<>();
            // Memberships are requested only for the ids just read; an item linked to several
            // categories is added to each of them.
            for (MediaCategoryEntity link : dao.previewMemberships(type, new ArrayList<>(byId.keySet()))) {
                assigned.add(link.mediaId);
                byCategory.computeIfAbsent(link.categoryId, k -> new ArrayList<>())
                        .add(byId.get(link.mediaId));
            }
            // An item with at least one link is never added under its own category field, even
            // when that field names a different category.
            for (CinemaItem item : items) {
                if (!assigned.contains(item.id)) {
                    byCategory.computeIfAbsent(item.category, k -> new ArrayList<>()).add(item);
                }
            }

            // Counts the rows emitted for this type; the loop stops after the third.
            int shown = 0;
            for (CategoryEntity category : dao.getCategoriesByType(type)) {
                // Categories that are not provider categories, or that have no grouped items, are
                // skipped and do not count toward the three.
                if (!CinemaCatalog.isProviderCategory(category.id, category.name)) continue;
                List<CinemaItem> preview = byCategory.get(category.id);
                if (preview == null || preview.isEmpty()) continue;
                // Copies at most the first 12 items, so 30 grouped items give a 12-item row. The
                // row key is type, colon and category id, for example "MOVIE:" followed by the id.
                result.add(new CinemaRowsAdapter.Row(category.name,
                        new ArrayList<>(preview.subList(0, Math.min(12, preview.size()))),
                        null, -1, type + ":" + category.id));
                if (++shown == 3) break;
            }
        }
        return result;
    }
}
