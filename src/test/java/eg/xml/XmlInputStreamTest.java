/*
 * Checks that XmlInputStream, opened on a file, expands include tags in place, picks the right
 * entry out of a zip, and decrypts a file written with CryptOutputStream and CRYPT_KEY. Each case
 * writes its input into the JUnit temporary folder and wraps it in an XmlInputStream. It then
 * drains the stream into a UTF-8 string, so the expected strings pin down every byte emitted,
 * including comment markers and added newlines.
 */
package eg.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: XML files with includes, zip entries and encrypted files. */
@RunWith(RobolectricTestRunner.class)
public class XmlInputStreamTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copies byte by byte until read returns -1 and decodes the whole buffer only at the end, so
     * UTF-8 characters spanning several bytes come out whole.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toString("UTF-8");
    }

    /**
     * Writes the text as UTF-8 into the temporary folder, overwriting any file of that name, and
     * returns the file; an included file is found beside the file that includes it.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void anIncludedFileIsReadInPlaceOfItsTagWhichBecomesAComment() throws Exception {
        write("part.xml", "<var name=\"b\"/>");
        String text = read(new XmlInputStream(write("main.xml",
                "<memory>\n<var name=\"a\"/>\n<include name=\"part.xml\"/>\n<var name=\"c\"/>\n</memory>\n")));
        // The include tag keeps its length as a comment: its first four characters become <!-- and
        // its last three become -->. A newline follows the comment, the opening addedFromInclude
        // tag and the included text, and the newline that followed the include stays after the
        // closing wrapper.
        assertEquals("<memory>\n<var name=\"a\"/>\n<!--lude name=\"part.xml-->\n<addedFromInclude>\n<var name=\"b\"/>\n"
                + "</addedFromInclude>\n<var name=\"c\"/>\n</memory>\n", text);
        // directly followed by a tag, the included content still comes in place of the include
        assertEquals("<r><!--lude name=\"part.xml-->\n<addedFromInclude>\n<var name=\"b\"/>\n</addedFromInclude><x/></r>",
                read(new XmlInputStream(write("next.xml", "<r><include name=\"part.xml\"/><x/></r>"))));
    }

    @Test
    public void aZipEntryAndAnEncryptedFileAreRead() throws Exception {
        String xml = "<memory><var name=\"a\"/></memory>";
        File zip = new File(folder.getRoot(), "data.xml.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("other.xml"));
            out.write("<other/>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("data.xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // Of the two entries, the stream yields data.xml, not other.xml, which was written first.
        assertEquals(xml, read(new XmlInputStream(zip)));

        File crp = new File(folder.getRoot(), "data.xml.crp");
        try (OutputStream out = new CryptOutputStream(new FileOutputStream(crp), XmlInputStream.CRYPT_KEY)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // ISO-8859-1 maps each byte to exactly one character, so this checks only that the word
        // memory does not appear as plain bytes in the file.
        assertTrue(!new String(Files.readAllBytes(crp.toPath()), StandardCharsets.ISO_8859_1).contains("memory"));
        assertEquals(xml, read(new XmlInputStream(crp)));

        // an include in an encrypted file names an encrypted file beside it
        File main = new File(folder.getRoot(), "main.xml.crp");
        try (OutputStream out = new CryptOutputStream(new FileOutputStream(main), XmlInputStream.CRYPT_KEY)) {
            out.write("<r><include name=\"data.xml.crp\"/>\n</r>".getBytes(StandardCharsets.UTF_8));
        }
        // The included file is encrypted as well, and its decrypted text is wrapped and placed
        // just as in the plain case.
        assertEquals("<r><!--lude name=\"data.xml.crp-->\n<addedFromInclude>\n" + xml + "\n</addedFromInclude>\n</r>",
                read(new XmlInputStream(main)));
    }
}
