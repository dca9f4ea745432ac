/*
 * Exercises the file module through its package under Robolectric. Each test writes fixtures into
 * a temporary folder and calls a module method with a promise from ExampleHost.settle. It then
 * checks the settled array, reading index 0 as "resolve" or "reject" and index 1 as the value,
 * along with file contents and recorded events.
 */
package com.talnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.ExampleHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class FileyModuleTest {

    /**
     * Sixteen ASCII bytes, so AES runs with a 128-bit key; appendFileArray receives it as 32 hex
     * characters.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private FileyModule module;

    @Before
    public void start() {
        // The module comes from FileyPackage, so registration is exercised too; every event the
        // module emits is recorded as its name, a space and its payload.
        module = (FileyModule) new FileyPackage().createNativeModules(
                ExampleHost.context((name, payload) -> events.add(name + " " + payload))).get(0);
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private String file(String name, byte[] content) throws Exception {
        return Files.write(new File(path(name)).toPath(), content).toString();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Produces the ciphertext the module must undo: CBC with PKCS5 padding, so n plaintext bytes
     * give the next multiple of 16 above n, e.g. 5 bytes give 16.
     */
    private static byte[] encrypted(String plain, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain.getBytes());
    }

    @Test
    public void readFileGivesOnlyTheBytesOfTheFile() throws Exception {
        // Twelve bytes encode to 16 Base64 characters without padding because 12 is a multiple of
        // 3, so 1200 bytes give the same 16-character unit 100 times; the empty file must give an
        // empty string.
        String path = file("a", "twelve bytes".repeat(100).getBytes());
        String empty = file("empty", new byte[0]);

        assertEquals("dHdlbHZlIGJ5dGVz".repeat(100), ExampleHost.settle(promise -> module.readFile(path, promise))[1]);
        assertEquals("", ExampleHost.settle(promise -> module.readFile(empty, promise))[1]);
    }

    @Test
    public void writeFileReplacesTheFileWithTheDecodedBytes() throws Exception {
        String path = file("a", "older and longer".getBytes());

        // The 4 Base64 characters stand for 3 bytes, fewer than the 16 already in the file, so
        // this checks that the write truncates instead of overwriting in place.
        assertEquals(true, ExampleHost.settle(promise -> module.writeFile(path, "bmV3", promise))[1]);
        assertEquals("new", read(path));
    }

    @Test
    public void copyFileAppendsAndKeepsTheSourceOrMovesIt() throws Exception {
        String source = file("a", "abc".getBytes());
        String target = file("b", "xyz".getBytes());

        // With true the source bytes go after the target's and the source stays; with false the
        // target ends as the source alone and the source is gone.
        assertEquals(true, ExampleHost.settle(promise -> module.copyFile(source, target, true, promise))[1]);
        assertEquals("xyzabc" + "abc", read(target) + read(source));
        assertEquals(true, ExampleHost.settle(promise -> module.copyFile(source, target, false, promise))[1]);
        assertEquals("abc", read(target));
        assertFalse(new File(source).exists());
    }

    @Test
    public void appendFileArrayAppendsInOrderAndReportsEveryTenthFile() throws Exception {
        StringBuilder list = new StringBuilder("[");
        // File i holds the single digit i % 10, so the expected output is 0 to 9 twice, then 0 to
        // 4.
        for (int i = 0; i < 25; i++) {
            list.append(i == 0 ? "" : ",").append("{\"path\":\"").append(file("f" + i, ("" + i % 10).getBytes())).append("\"}");
        }

        assertEquals(true, ExampleHost.settle(promise -> module.appendFileArray(list + "]", path("out"), promise))[1]);
        assertEquals("0123456789012345678901234", read(path("out")));
        // Progress events come after the 10th and 20th files only; 25 is not a multiple of ten, so
        // no event follows the last file.
        assertEquals(Arrays.asList("FILEY_PROGRESS_COUNT 10/25", "FILEY_PROGRESS_COUNT 20/25"), events);
    }

    @Test
    public void appendFileArrayDecryptsWithTheGivenIvOrTheIvFromSno() throws Exception {
        byte[] iv = "fedcba9876543210".getBytes();
        // A big-endian long 5 at offset 8 gives fifteen zero bytes then 5, the iv the test expects
        // the module to derive from sno when no usable iv is given.
        byte[] ivOfSno5 = ByteBuffer.allocate(16).putLong(8, 5).array();
        String key = "\"key\":\"" + HexFormat.of().formatHex(KEY) + "\"";
        file("a", encrypted("a segment longer than one AES block,", iv));
        file("b", encrypted(" five", ivOfSno5));
        file("c", encrypted(" five again", ivOfSno5));
        // Entry a has an explicit hex iv, b has iv "NO" with sno 5 and c has only sno, so both
        // routes to sno are covered; the first plaintext exceeds 16 bytes, so CBC chaining across
        // blocks is checked too.
        String list = "[{\"path\":\"" + path("a") + "\",\"auth\":{" + key + ",\"iv\":\"" + HexFormat.of().formatHex(iv) + "\"}},"
                + "{\"path\":\"" + path("b") + "\",\"auth\":{" + key + ",\"iv\":\"NO\",\"sno\":\"5\"}},"
                + "{\"path\":\"" + path("c") + "\",\"auth\":{" + key + ",\"sno\":\"5\"}}]";

        assertEquals(true, ExampleHost.settle(promise -> module.appendFileArray(list, path("out"), promise))[1]);
        assertEquals("a segment longer than one AES block, five five again", read(path("out")));
    }

    @Test
    public void mistakesRejectReadWriteAndCopyAndGiveAppendTheMessage() throws Exception {
        assertEquals("reject", ExampleHost.settle(promise -> module.readFile(path("missing"), promise))[0]);
        assertEquals("reject", ExampleHost.settle(promise -> module.writeFile(path("b"), "not base64!", promise))[0]);
        assertEquals("reject", ExampleHost.settle(promise -> module.copyFile(path("missing"), path("b"), true, promise))[0]);
        // Unlike the other three methods, appendFileArray is expected to resolve, with a message
        // that names the missing path.
        Object[] settled = ExampleHost.settle(promise -> module.appendFileArray("[{\"path\":\"" + path("missing") + "\"}]", path("out"), promise));
        assertEquals("resolve", settled[0]);
        assertTrue(((String) settled[1]).contains(path("missing")));
    }
}
