/*
 * Holds one series: id, title, poster, category, year and genre mask.
 */
package fr.dalroza.tv.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "series")
public class SeriesEntity { @PrimaryKey @NonNull public String id = ""; public String title; public String poster; public String category; public String year; public int catalogGenreMask; }
