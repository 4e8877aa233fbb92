/*
 * Turns a server address and user name into a 64-character hex SHA-256 key, which PlaybackStore
 * uses as the namespace for each account's cards.
 */
package fr.dalroza.tv.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives a stable non-reversible source key while preventing separator ambiguity.
 */
public final class SourceScope {
  private SourceScope() {}

  public static String key(String server, String user) {
    String normalizedServer = (server == null ? "" : server.trim());
    while (normalizedServer.endsWith("/")) {
      normalizedServer = normalizedServer.substring(0, normalizedServer.length() - 1);
    }
    String safeUser = user == null ? "" : user;
    // Each part is prefixed by its length: server 'ab' with user 'c' encodes as '2:ab1:c', and
    // server 'a' with user 'bc' as '1:a2:bc', so the two can't collide.
    byte[] input = (normalizedServer.length() + ":" + normalizedServer + safeUser.length() + ":" + safeUser)
        .getBytes(StandardCharsets.UTF_8);
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
      StringBuilder out = new StringBuilder();
      for (byte item : digest) {
        out.append(Character.forDigit((item & 0xff) >>> 4, 16))
            .append(Character.forDigit(item & 0x0f, 16));
      }
      return out.toString();
    } catch (NoSuchAlgorithmException impossible) {
      // SHA-256 is required on every Java platform, so this branch is not expected to run.
      throw new IllegalStateException(impossible);
    }
  }
}
