/*
 * Checks that a Content-Range header covers exactly the bytes from the resume offset to the end of
 * the file.
 */
package fr.dalroza.tv.update;

final class DownloadRange {
  /**
   * For example, offset 100 and total 1000 need the exact header "bytes 100-999/1000".
   */
  static boolean matches(String header, long offset, long total) {
    // The Content-Range value must cover exactly the bytes from offset to the end.
    return offset >= 0 && offset < total
        && ("bytes " + offset + "-" + (total - 1) + "/" + total).equals(header);
  }
}
