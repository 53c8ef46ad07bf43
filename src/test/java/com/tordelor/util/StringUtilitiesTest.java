package com.tordelor.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tordelor.io.FileUtilitiesTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Tests of the string utilities, with the URL calls against a loopback server.
 */
public class StringUtilitiesTest
{
    /**
     * End of line that the read calls put after each line.
     */
    private static final String EOL = StringUtilities.endOfLine;

    /**
     * Loopback server that the URL calls go to.
     */
    private static HttpServer server;

    /**
     * URL of <code>server</code>.
     */
    private static String base;

    /**
     * Temporary folder for the files that the tests write.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Start a server that answers a GET with its path and "café" in
     * ISO-8859-1, gzipped for "/gz", and a POST with the form fields it
     * decodes; "/error" fails with a body, "/gone" without one, and "/secure"
     * asks for Basic credentials.
     *
     * @throws IOException Thrown if the server cannot start.
     */
    @BeforeClass
    public static void startServer() throws IOException
    {
        server = FileUtilitiesTest.serve(StringUtilitiesTest::answer);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stop the server.
     */
    @AfterClass
    public static void stopServer() { server.stop(0); }

    /**
     * GET a body in the charset that its Content-Type names, a gzip body, and
     * two errors.
     *
     * @throws IOException Thrown on test failure.
     */
    @Test
    public void fromUrlGet() throws IOException
    {
        assertEquals("/plain café" + EOL, StringUtilities.fromUrl(base + "/plain"));
        assertEquals("/gz café" + EOL, StringUtilities.fromUrl(base + "/gz"));
        assertEquals("broken" + EOL, assertThrows(IOException.class,
            () -> StringUtilities.fromUrl(base + "/error")).getMessage());
        assertEquals("HTTP Error 404", assertThrows(IOException.class,
            () -> StringUtilities.fromUrl(base + "/gone")).getMessage());
    }

    /**
     * POST fields that need encoding.
     *
     * @throws IOException Thrown on test failure.
     */
    @Test
    public void fromUrlPost() throws IOException
    {
        assertEquals("{name=Ann Lee, note=a&b=c+d}" + EOL,
                     StringUtilities.fromUrl(base + "/form", fields()));
    }

    /**
     * GET and POST with credentials against the protected path.
     *
     * @throws IOException Thrown on test failure.
     */
    @Test
    public void fromUrlWithCredentials() throws IOException
    {
        assertEquals("/secure/get café" + EOL,
                     StringUtilities.fromUrl(base + "/secure/get", "user", "secret"));
        assertEquals("{name=Ann Lee, note=a&b=c+d}" + EOL,
                     StringUtilities.fromUrl(base + "/secure/post", fields(), "user", "secret"));
    }

    /**
     * Parse a quoted charset, one followed by ";", and none at all.
     */
    @Test
    public void parseEncoding()
    {
        assertEquals("UTF-8", StringUtilities.parseEncoding("text/html; charset=\"utf-8\""));
        assertEquals("ISO-8859-1", StringUtilities.parseEncoding("text/html; charset=iso-8859-1; x=y"));
        assertNull(StringUtilities.parseEncoding("text/html"));
    }

    /**
     * Write and read files in the default and a named encoding, in a folder
     * not there yet, with the final newline added only when missing.
     *
     * @throws IOException Thrown on test failure.
     */
    @Test
    public void toFileAndFromFile() throws IOException
    {
        File file = new File(folder.getRoot(), "new/default.txt");
        StringUtilities.toFile("line", file.getPath());
        assertEquals("line" + System.lineSeparator(), Files.readString(file.toPath()));
        assertEquals("line" + EOL, StringUtilities.fromFile(file.getPath()));

        file = new File(folder.getRoot(), "utf16.txt");
        StringUtilities.toFile("café\n", file.getPath(), "UTF-16");
        assertEquals("café\n", Files.readString(file.toPath(), StandardCharsets.UTF_16));
        assertEquals("café" + EOL, StringUtilities.fromFile(file.getPath(), "UTF-16"));
    }

    /**
     * Print the message, the frames and each cause.
     */
    @Test
    public void stackTrace()
    {
        String trace = StringUtilities.stackTrace
            (new IOException("outer", new IllegalStateException("middle", new Error("inner"))));

        assertTrue(trace.startsWith("outer" + EOL + "\tat " + getClass().getName() + ".stackTrace("
                                    + "StringUtilitiesTest.java:"));
        assertTrue(trace.contains(EOL + "Caused by: java.lang.IllegalStateException: middle" + EOL
                                  + "\tat "));
        assertTrue(trace.contains(EOL + "Caused by: java.lang.Error: inner" + EOL + "\tat "));
    }

    /**
     * Escape for attributes and for characters, whole and by offset and count,
     * keeping an existing "&amp;amp;".
     */
    @Test
    public void toXML()
    {
        String text = "<a b=\"c\" d='e'>&amp; & </a>";

        assertEquals("&lt;a b=&quot;c&quot; d=&apos;e&apos;&gt;&amp; &amp; &lt;/a&gt;",
                     StringUtilities.toXMLAttribute(text));
        assertEquals(StringUtilities.toXMLAttribute(text), StringUtilities.toXML(text));
        assertEquals("b=&quot;c", StringUtilities.toXML(text.toCharArray(), 3, 4));
        assertEquals("&lt;a b=\"c\" d='e'&gt;&amp; &amp; &lt;/a&gt;",
                     StringUtilities.toXMLCharacters(text));
        assertEquals("&amp; &lt;", StringUtilities.toXMLCharacters(text.toCharArray(), 21, 3));
    }

    /**
     * Keep a supplementary character and drop characters outside the XML ranges.
     */
    @Test
    public void stripInvalidXMLCharacters()
    {
        assertEquals("a\tb\uD83D\uDE00c",
                     StringUtilities.stripInvalidXMLCharacters("a\u0001\tb\uFFFF\uD83D\uDE00c\uD800"));
    }

    /**
     * Unescape each entity, keep "&amp;amp;", and tell empty strings.
     */
    @Test
    public void fromXMLAndIsEmpty()
    {
        assertEquals("<>\"'\u0085\\&amp;&x",
                     StringUtilities.fromXML("&lt;&gt;&quot;&apos;&#133;&#92;&amp;&x"));
        assertTrue(StringUtilities.isEmpty(null));
        assertTrue(StringUtilities.isEmpty(""));
        assertFalse(StringUtilities.isEmpty(" "));
    }

    /**
     * Form fields whose names or values need URL encoding.
     *
     * @return Properties holding the fields.
     */
    private static Properties fields()
    {
        Properties properties = new Properties();
        properties.setProperty("name", "Ann Lee");
        properties.setProperty("note", "a&b=c+d");
        return properties;
    }

    /**
     * Answer a request as {@link #startServer} describes.
     *
     * @param exchange Request to answer.
     *
     * @throws IOException Thrown if the answer cannot be sent.
     */
    private static void answer(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String text = path + " café";

        if (exchange.getRequestMethod().equals("POST"))
        {
            Map<String, String> fields = new TreeMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(),
                                           StandardCharsets.US_ASCII).split("&"))
            {
                String[] pair = field.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                           URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            text = fields.toString();
        }

        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");

        if (path.equals("/gz")) body = FileUtilitiesTest.gzip(body, exchange);

        if (path.equals("/error"))
        {
            body = "broken".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(500, body.length);
        }
        else if (path.equals("/gone")) exchange.sendResponseHeaders(404, -1);
        else exchange.sendResponseHeaders(200, body.length);

        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
