/*
 * Declares no members, so it holds no state or behaviour.
 */
package fr.dalroza.tv.ui.portal;

public final class HomeHighlightsSupport {
}
