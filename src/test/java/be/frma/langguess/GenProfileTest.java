/*
 * Tests GenProfile.generate: a profile built from a plain text file carries the given language
 * name and its n-gram counts, a gzip-compressed copy of the same text gives equal counts and word
 * totals, and a file that cannot be read ends in a RuntimeException whose message names it.
 */
package be.frma.langguess;

import static org.junit.Assert.*;

import com.cybozu.labs.langdetect.util.LangProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

public class GenProfileTest {

    private static final String TEXT = "una canción para mi hermana\nque vive lejos del río\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void profileOfAPlainAndOfAGzippedTextAreTheSame() throws Exception {
        File plain = folder.newFile("es.txt");
        Files.write(plain.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        File gzipped = folder.newFile("es.txt.gz");
        // Closing the gzip stream writes its trailer, so the compressed file is complete before it
        // is read.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gzipped))) {
            out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }

        LangProfile profile = GenProfile.generate("es", plain);
        assertEquals("es", profile.getName());
        assertTrue(profile.getFreq().get("ci") > 0);
        // The text holds "na" twice, in "una" and "hermana", so each occurrence is counted once.
        assertEquals(2, (int) profile.getFreq().get("na"));
        LangProfile fromGzip = GenProfile.generate("es", gzipped);
        assertEquals(profile.getFreq(), fromGzip.getFreq());
        assertArrayEquals(profile.getNWords(), fromGzip.getNWords());
    }

    @Test
    public void anUnreadableFileIsNamedInTheError() {
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> GenProfile.generate("es", new File(folder.getRoot(), "missing.txt")));
        assertTrue(error.getMessage().contains("'missing.txt'"));
    }
}
