/*
 * Holds one category: id and type default to empty, plus a name.
 */
package fr.dalroza.tv.data.local.entity;

public class CategoryEntity { public String id = ""; public String type = ""; public String name; }
