/*
 * Holds one series: id, title, poster, category, year and genre mask.
 */
package fr.dalroza.tv.data.local.entity;

public class SeriesEntity { public String id = ""; public String title; public String poster; public String category; public String year; public int catalogGenreMask; }
