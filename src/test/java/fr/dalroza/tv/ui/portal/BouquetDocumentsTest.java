/*
 * Checks that a bouquet ZIP survives the trip from its cache file to a picked document.
 * BouquetDocuments.prepare makes a cache file for a source scope, and the test fills it with a
 * BouquetExport of a two-item catalogue. pending must then give that file back only for the same
 * scope and a bare file name. copy streams it through a Robolectric content resolver into a plain
 * file, and the test reopens that file as a ZIP to read its Catalogue.csv.
 */
package fr.dalroza.tv.ui.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import fr.dalroza.tv.ui.portal.cinema.BouquetExport;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bouquet ZIP goes from its per-source cache file to the picked document intact. */
@RunWith(RobolectricTestRunner.class)
public class BouquetDocumentsTest {
    @Test public void preparedZipIsFoundOnlyForItsSourceAndCopiedWhole() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CinemaCatalog catalog = new CinemaCatalog(
                Arrays.asList(new CinemaItem("MOVIE", "41", "Le Voyage", null, "1999", "7", null),
                        new CinemaItem("LIVE", "9", "Canal Neuf", null, null, "2", null)),
                Arrays.asList(new CinemaCatalog.Category("MOVIE", "7", "Aventure"),
                        new CinemaCatalog.Category("LIVE", "2", "Généraliste")));
        // The returned file is bound to "scope-a", and pending is checked against this same scope
        // and name below.
        File file = BouquetDocuments.prepare(context.getCacheDir(), "scope-a");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // With empty maps and an empty list, the rows of Catalogue.csv can only come from the
            // catalogue's two items.
            BouquetExport.write(out, catalog, Collections.emptyMap(), Collections.emptyMap(),
                    Collections.emptyList(), "Bouquet à jour", "1 janv. 2025", "1.0");
        }
        assertEquals(file, BouquetDocuments.pending(context.getCacheDir(), "scope-a", file.getName()));
        // The same file name under another scope gives null, so a prepared file is not found
        // across sources.
        assertNull(BouquetDocuments.pending(context.getCacheDir(), "scope-b", file.getName()));
        // A name with a path part is refused even though it leads back to the same file, so
        // pending accepts only a plain name.
        assertNull(BouquetDocuments.pending(context.getCacheDir(), "scope-a", "../scope-a/" + file.getName()));
        assertNull(BouquetDocuments.pending(context.getCacheDir(), "scope-a", null));

        // The document the picker returns, backed here by a plain file.
        File picked = new File(context.getFilesDir(), "Bouquet.zip");
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/Bouquet.zip");
        // Opening an output stream on this Uri now writes into picked, so what copy sends can be
        // read back from disk.
        shadowOf(context.getContentResolver()).registerOutputStream(document, new FileOutputStream(picked));
        BouquetDocuments.copy(file, context.getContentResolver(), document);
        String catalogue = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(picked))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("Catalogue.csv")) {
                    catalogue = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Both titles being present shows the whole archive arrived; the CSV text is the failure
        // message.
        assertTrue(catalogue, catalogue.contains("Le Voyage") && catalogue.contains("Canal Neuf"));
    }
}
