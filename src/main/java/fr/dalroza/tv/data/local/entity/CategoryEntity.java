/*
 * Holds one category: id and type default to empty, plus a name.
 */
package fr.dalroza.tv.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;

@Entity(tableName = "category", primaryKeys = {"id", "type"})
public class CategoryEntity { @NonNull public String id = ""; @NonNull public String type = ""; public String name; }
