/*
 * Builds small gzip-compressed tar archives on disk and unpacks them with CompleteArchive into a
 * temporary folder. The first test checks that files, including an empty one, are extracted. It
 * also checks that the manifest's single product is parsed with its title and a URI under the
 * target, and that a page reads back through the product's stream. The second test checks that an
 * entry whose name leaves the target yields null and writes nothing outside. TemporaryFolder gives
 * each test a fresh root, which JUnit deletes afterwards.
 */
package com.evdarix.foundation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompleteArchiveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes one regular entry holding the text as UTF-8 bytes. The size must be set before
     * putArchiveEntry because the tar header records it, and the stream rejects writing more or
     * fewer bytes than declared.
     */
    private static void put(TarArchiveOutputStream tar, String name, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    @Test
    public void unpacksTheReleaseAndReadsItsManifestAndProducts() throws Exception {
        File archive = folder.newFile("download.complete");
        // try-with-resources closes the tar stream, which finishes the archive and the gzip
        // trailer before CompleteArchive reads the file.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
            put(tar, "manifest.xml", "<?xml version=\"1.0\"?><manifest><product href=\"pdf\" readername=\"xml-pdf\" "
                    + "readerversion=\"1\" type=\"issue\" encrypted=\"1\" key=\"k\" title=\"N° 1\" subtitle=\"Mars\"/></manifest>");
            // A directory entry has a name ending in / and carries no data, so it is closed
            // without writing.
            tar.putArchiveEntry(new TarArchiveEntry("pdf/"));
            tar.closeArchiveEntry();
            put(tar, "pdf/empty.txt", "");
            put(tar, "pdf/page1.pdf", "%PDF-page-1");
        }
        FoundationContext context = Foundation.createContext(RuntimeEnvironment.getApplication());
        File target = new File(folder.getRoot(), "release");

        Release release = new CompleteArchive(context, archive).unpackTo(target);

        // File.length() is 0 for the empty entry written above.
        assertEquals(0, new File(target, "pdf/empty.txt").length());
        Product[] products = release.getManifest().getProducts();
        assertEquals(1, products.length);
        assertEquals("N° 1", products[0].getTitle());
        // The product's pdf href resolves to the pdf directory inside the target, as an absolute
        // path.
        assertEquals(target.getAbsolutePath() + "/pdf", products[0].getUri().getPath());
        // The name carries a #1 suffix, and the stream is expected to yield the file's bytes
        // exactly as they were written.
        try (InputStream in = products[0].openEncryptedInputStream("page1.pdf#1")) {
            assertArrayEquals("%PDF-page-1".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
    }

    @Test
    public void refusesAnEntryOutsideTheTargetDirectory() throws Exception {
        File archive = folder.newFile("evil.complete");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
            // The entry name climbs one level above the target, so extracting it as named would
            // land in the temporary folder's root, which the last assertion inspects.
            put(tar, "../outside.txt", "x");
        }
        File target = new File(folder.getRoot(), "release");
        assertNull(new CompleteArchive(Foundation.createContext(RuntimeEnvironment.getApplication()), archive).unpackTo(target));
        assertEquals(false, Files.exists(new File(folder.getRoot(), "outside.txt").toPath()));
    }
}
