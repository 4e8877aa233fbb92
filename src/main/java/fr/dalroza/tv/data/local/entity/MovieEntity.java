/*
 * Holds one movie: id, title, poster, stream URL, category, year, genre text and mask.
 */
package fr.dalroza.tv.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "movie")
public class MovieEntity { @PrimaryKey @NonNull public String id = ""; public String title; public String poster; public String streamUrl; public String category; public String year; public String catalogGenres; public int catalogGenreMask; }
