/*
 * Turns exception text into a short display message, falling back to a fixed label when the text
 * is empty or looks like it contains links, credential parameters or too much detail.
 */
package fr.dalroza.tv.utils;

/** Shared display-only guard for exception text before it reaches user-visible text. */
public final class SafeErrors {
  private SafeErrors() {}

  /**
   * Preserves short messages but keeps URLs, credential parameters, multi-line or long text
   * out of user-visible text.
   */
  public static String publicMessage(String rawMessage, String fallback) {
    // An empty or null fallback becomes 'Erreur', so the result is never null or empty.
    String label = fallback != null && !fallback.isEmpty() ? fallback : "Erreur";
    if (rawMessage == null || rawMessage.trim().isEmpty()) return label;
    // The markers are matched case-insensitively; text that passes is only trimmed.
    String lowercase = rawMessage.toLowerCase();
    if (lowercase.contains("http://") || lowercase.contains("https://")
        || lowercase.contains("password=") || lowercase.contains("username=")
        || lowercase.contains("token=")
        || rawMessage.indexOf('\n') >= 0 || rawMessage.length() > 160) {
      return label;
    }
    return rawMessage.trim();
  }
}
