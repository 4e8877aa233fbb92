/*
 * Gives the app a FileProvider subclass of its own that adds no behavior.
 */
package fr.dalroza.tv.update;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
