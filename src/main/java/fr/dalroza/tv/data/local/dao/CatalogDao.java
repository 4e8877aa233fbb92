/*
 * Declares the storage contract for the local catalogue: one account, categories, live channels,
 * movies, series, episodes and the links between media and categories, with clear, insert, lookup,
 * preview, search, count, genre-update and export operations. Implementations are not shown here,
 * so callers rely only on these signatures; the two nested classes are plain field holders for
 * genre work and episode export rows.
 */
package fr.dalroza.tv.data.local.dao;

import fr.dalroza.tv.data.local.entity.AccountEntity;
import fr.dalroza.tv.data.local.entity.CategoryEntity;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.data.local.entity.LiveChannelEntity;
import fr.dalroza.tv.data.local.entity.MediaCategoryEntity;
import fr.dalroza.tv.data.local.entity.MovieEntity;
import fr.dalroza.tv.data.local.entity.SeriesEntity;

import java.util.List;

public interface CatalogDao {
    void insertAccount(AccountEntity account);
    AccountEntity getAccount();
    void insertCategories(List<CategoryEntity> items);
    void clearCategories();
    void clearCategoriesByType(String type);
    void insertLiveChannels(List<LiveChannelEntity> items);
    void clearLiveChannels();
    List<LiveChannelEntity> getAllLiveChannels();
    List<LiveChannelEntity> getLiveChannelsByCategory(String category);
    void insertMovies(List<MovieEntity> items);
    void clearMovies();
    List<MovieEntity> getAllMovies();
    List<MovieEntity> getMoviesByCategory(String category);
    void insertSeries(List<SeriesEntity> items);
    void clearSeries();
    List<SeriesEntity> getAllSeries();
    List<SeriesEntity> getSeriesByCategory(String category);
    void clearEpisodesBySeries(String seriesId);
    void clearEpisodesForMissingSeries();
    void insertEpisodes(List<EpisodeEntity> items);
    void clearEpisodes();
    EpisodeEntity getEpisodeById(String id);
    List<EpisodeEntity> getEpisodesBySeries(String seriesId);
    void insertMediaCategories(List<MediaCategoryEntity> items);
    void clearMediaCategories();
    void clearMediaCategoriesByType(String type);
    /**
     * Takes a media type and a list of media ids, matching the shape of the stored links in
     * MediaCategoryEntity.
     */
    void clearMediaCategoriesForMedia(String type,List<String> mediaIds);
    boolean hasSavedCatalogue();
    List<MediaCategoryEntity> getMediaCategories();
    List<CategoryEntity> getCategoriesByType(String type);
    /**
     * Takes the same type-and-ids pair as clearMediaCategoriesForMedia.
     */
    List<MediaCategoryEntity> previewMemberships(String type,List<String> mediaIds);
    List<LiveChannelEntity> previewChannels(String category);
    List<MovieEntity> previewMovies(String category);
    List<SeriesEntity> previewSeries(String category);
    List<GenreWork> genreWorks();
    /**
     * Parameter order differs from updateSeriesGenre: here the mask comes before the genre text,
     * after a type argument.
     */
    int updateMovieGenre(String id,String category,String type,int catalogGenreMask,String catalogGenres);
    /**
     * Genre text comes before the mask, the reverse of updateMovieGenre, so arguments must be
     * placed by name.
     */
    int updateSeriesGenre(String id,String category,String catalogGenres,int catalogGenreMask);
    List<MovieEntity> firstMovies();
    List<SeriesEntity> firstSeries();
    List<LiveChannelEntity> firstChannels();
    List<MovieEntity> searchMovies(String query);
    List<SeriesEntity> searchSeries(String query);
    List<LiveChannelEntity> searchLive(String query);
    int countMovies();
    int countSeries();
    int countLiveChannels();

    List<ExportEpisode> exportEpisodes();

    /**
     * Holds one exported episode row: its series id, title, season and episode number.
     */
    class ExportEpisode { public String seriesId,title; public int season,number; }
    /**
     * Holds the fields genre work reads and writes for one title, with its media type and year.
     */
    class GenreWork {
        public String id,title,mediaType,catalogGenres,year;
        public int catalogGenreMask;
    }
}
