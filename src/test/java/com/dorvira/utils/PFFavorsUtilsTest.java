/*
 * Exercises static helpers of PFFavorsUtils under Robolectric: query-string parsing into
 * Hashtables and a JSON-like rendering of it, reflective calls by method name, filtered deletion
 * in a temporary tree, an HTTP GET against an in-process server, and line reading and hex
 * conversion. Each test builds its own inputs. The temporary folder rule and the server are the
 * only shared resources, and both are released after each test.
 */
package com.dorvira.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class PFFavorsUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void queryStringsKeepQuotedValuesWhole() {
        // Values in single or double quotes keep their ampersands and lose the quotes, so b='x&y'
        // gives x&y rather than splitting at the inner "&".
        Hashtable<?, ?> pairs = PFFavorsUtils.insertQueryString("a=1&b='x&y'&c=\"p&q\"&d=4");
        assertEquals("1", pairs.get("a"));
        assertEquals("x&y", pairs.get("b"));
        assertEquals("p&q", pairs.get("c"));
        assertEquals("4", pairs.get("d"));
        // A segment without "=", here "x", is skipped and parsing goes on with k=v; a trailing "="
        // gives an empty string rather than a missing key.
        assertEquals("v", PFFavorsUtils.insertQueryString("x&k=v").get("k"));
        assertEquals("", PFFavorsUtils.insertQueryString("a=1&empty=").get("empty"));

        Hashtable<?, ?> secure = PFFavorsUtils.insertQueryStringSecure("a='1&2'&empty=");
        assertEquals("1&2", secure.get("a"));
        assertEquals("", secure.get("empty"));
        // With no "=" anywhere, the secure variant returns an empty table.
        assertEquals(0, PFFavorsUtils.insertQueryStringSecure("novalue").size());

        String json = PFFavorsUtils.qsToJson("point", new ArrayList<>(Arrays.asList("x=1", null)));
        // The type entry comes first, then each list item as its own brace block. The null item
        // still yields an empty block, while a null list yields just "{}".
        assertEquals("{\n\"type\" : \"point\" ,\n\n{\n\"x\" : \"1\" ,\n} ,\n\n{\n} ,\n}\n", json);
        assertEquals("{}", PFFavorsUtils.qsToJson("point", null));
    }

    @Test
    public void executeMethodCallsByName() {
        // A class named by a string gets a static call, so 255 becomes "ff". Casting the target to
        // Object selects the form that calls an instance method on the object itself. An unknown
        // method or a null target gives null rather than throwing.
        assertEquals("ff", PFFavorsUtils.executeMethod("java.lang.Integer", "toHexString", 255));
        assertEquals(5, PFFavorsUtils.executeMethod((Object) "hello", "length"));
        assertNull(PFFavorsUtils.executeMethod("java.lang.Integer", "noSuchMethod"));
        assertNull(PFFavorsUtils.executeMethod((Object) null, "length"));
    }

    @Test
    public void deleteDirectoryContentKeepsFoldersAndOtherExtensions() throws Exception {
        File root = folder.newFolder("root");
        File sub = new File(root, "sub");
        assertTrue(sub.mkdir());
        File png = new File(sub, "a.PNG"), txt = new File(root, "b.txt");
        assertTrue(png.createNewFile() && txt.createNewFile());
        // Extension matching ignores case and reaches into subfolders: ".png" removes sub/a.PNG
        // while b.txt stays.
        PFFavorsUtils.deleteDirectoryContent(root, new ArrayList<>(Arrays.asList(".png")));
        assertFalse(png.exists());
        assertTrue(txt.exists());

        // Without a filter every file is removed but directories stay. A plain file instead of a
        // directory gives false.
        assertTrue(PFFavorsUtils.deleteDirectoryContent(root));
        assertFalse(txt.exists());
        assertTrue(sub.exists());
        assertFalse(PFFavorsUtils.deleteDirectoryContent(txt));
    }

    @Test
    public void httpGetGivesTheBodyOnlyOn200() throws Throwable {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the request's user-agent in the body and answers 200 only for /ok, otherwise 404
        // with the same body. The first check therefore shows the header httpGet sends, and the
        // second shows that a non-200 body is dropped.
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/ok");
            byte[] body = ("agent " + exchange.getRequestHeaders().getFirst("user-agent")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            InputStream body = PFFavorsUtils.httpGet(base + "/ok");
            assertEquals("agent Dorvira Kaleido Client v1.0", PFFavorsUtils.readLine(body));
            assertNull(PFFavorsUtils.httpGet(base + "/missing"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readLineAndHex() throws Exception {
        // Lines end at "\n" with a preceding "\r" removed. A blank line gives "", a last line
        // without terminator is still returned, and only the end of the stream gives null.
        InputStream in = new ByteArrayInputStream("one\r\ntwo\n\nlast".getBytes(StandardCharsets.US_ASCII));
        assertEquals("one", PFFavorsUtils.readLine(in));
        assertEquals("two", PFFavorsUtils.readLine(in));
        assertEquals("", PFFavorsUtils.readLine(in));
        assertEquals("last", PFFavorsUtils.readLine(in));
        assertNull(PFFavorsUtils.readLine(in));

        // Hex digits are accepted in either case. Output uses two lowercase digits per byte, so -1
        // becomes ff and 16 becomes 10.
        assertEquals((byte) 0xff, PFFavorsUtils.hexToByte("fF"));
        assertEquals("00ff10", PFFavorsUtils.bytesToHex(new byte[]{0, -1, 16}));
        assertArrayEquals(new byte[]{10, -1}, PFFavorsUtils.decodeHexString("0aFF"));
        // An odd number of digits must throw IllegalArgumentException; reaching the next line
        // fails the test.
        try {
            PFFavorsUtils.decodeHexString("abc");
            throw new AssertionError("accepted an odd length");
        } catch (IllegalArgumentException expected) {
        }
    }
}
