/*
 * Declares an empty final class with no fields or methods.
 */
package fr.dalroza.tv.data.remote;

public final class CatalogImport$0 {}
