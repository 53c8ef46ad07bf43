package com.tordelor.io;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Tests of the file utilities, with the URL calls against a loopback server.
 */
public class FileUtilitiesTest
{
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
     * Start a server that answers each path with the path itself, gzipped for
     * "/gz", 404 for "/missing", and behind Basic credentials under "/secure".
     *
     * @throws IOException Thrown if the server cannot start.
     */
    @BeforeClass
    public static void startServer() throws IOException
    {
        // One server per class, shared by all the tests.
        server = serve(FileUtilitiesTest::answer);
        // The port is chosen by the system, so the URL is built from the bound address.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Start a loopback server on a free port that hands every request to
     * <code>handler</code>, asking for the user name "user" and the password
     * "secret" under "/secure".
     *
     * @param handler Handler that answers the requests.
     *
     * @return HttpServer the started server.
     *
     * @throws IOException Thrown if the server cannot start.
     */
    public static HttpServer serve(HttpHandler handler) throws IOException
    {
        // Port 0 asks the system for a free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        // The longer context wins for paths under "/secure", so only those ask for Basic
        // credentials.
        server.createContext("/secure", handler).setAuthenticator(new BasicAuthenticator("test")
        {
            @Override
            public boolean checkCredentials(String user, String password)
            {
                // These are the credentials that the protected fromUrl call sends.
                return user.equals("user") && password.equals("secret");
            }
        });
        server.start();
        return server;
    }

    /**
     * Gzip the specified body and mark the answer as gzipped.
     *
     * @param body Bytes to gzip.
     * @param exchange Exchange whose answer is marked.
     *
     * @return gzipped <code>body</code>.
     *
     * @throws IOException Thrown if the body cannot be gzipped.
     */
    public static byte[] gzip(byte[] body, HttpExchange exchange) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are taken only after the try
        // block.
        try (OutputStream gzip = new GZIPOutputStream(bytes))
        {
            gzip.write(body);
        }
        // Headers must be set before sendResponseHeaders, so this runs before the answer is
        // started.
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        return bytes.toByteArray();
    }

    /**
     * Stop the server.
     */
    @AfterClass
    public static void stopServer() { server.stop(0); }

    /**
     * Copy into a new folder path, into an existing folder, and from a missing source.
     *
     * @throws IOException Thrown on test failure.
     */
    @Test
    public void copy() throws IOException
    {
        File source = folder.newFile("source.txt");
        Files.writeString(source.toPath(), "data");

        // The folders "a/b" do not exist yet, so copy has to make them and return the target.
        File copied = FileUtilities.copy(source, new File(folder.getRoot(), "a/b/copy.txt"));
        assertEquals("data", Files.readString(copied.toPath()));

        File directory = folder.newFolder("existing");
        // An existing folder as target takes the copy under the source's own name.
        FileUtilities.copy(source.getPath(), directory.getPath());
        assertEquals("data", Files.readString(new File(directory, "source.txt").toPath()));

        // A missing source throws IllegalArgumentException, not IOException.
        assertThrows(IllegalArgumentException.class,
                     () -> FileUtilities.copy(new File(folder.getRoot(), "none"), directory));
    }

    /**
     * Delete a folder's contents, then the folder, then a plain file without a warning.
     *
     * @throws IOException Thrown on test failure.
     */
    @Test
    public void delete() throws IOException
    {
        File directory = folder.newFolder("top", "sub", "deeper");
        folder.newFile("top/a");
        folder.newFile("top/sub/b");
        folder.newFile("top/sub/deeper/c");
        File top = directory.getParentFile().getParentFile();

        // Five are counted: the files a, b and c and the folders sub and deeper; with false the
        // top folder stays.
        assertEquals(5, FileUtilities.delete(top, false));
        assertEquals(0, top.list().length);
        // With true only the now empty top folder is left to remove, counting one.
        assertEquals(1, FileUtilities.delete(top.getPath(), true));
        assertFalse(top.exists());

        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record) { records.add(record); }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        };
        // The handler catches any warning on the shared logger; deleting a plain file must log
        // none.
        IOUtilities.logger.addHandler(handler);
        try
        {
            assertEquals(1, FileUtilities.delete(folder.newFile("plain"), true));
        }
        finally
        {
            // Removed in finally so the handler does not outlive this test when the call fails.
            IOUtilities.logger.removeHandler(handler);
        }
        assertTrue(records.isEmpty());
    }

    /**
     * Write one stream into two files, one of them in a folder not there yet.
     *
     * @throws IOException Thrown on test failure.
     */
    @Test
    public void writeToFiles() throws IOException
    {
        File first = new File(folder.getRoot(), "first");
        // The folder "new" does not exist, so writeToFiles has to make it before opening.
        File second = new File(folder.getRoot(), "new/second");

        FileUtilities.writeToFiles(new ByteArrayInputStream("tee".getBytes(StandardCharsets.UTF_8)),
                                   new String[]{first.getPath(), second.getPath()});

        assertEquals("tee", Files.readString(first.toPath()));
        assertEquals("tee", Files.readString(second.toPath()));
    }

    /**
     * Save URLs under their own name, a gzip answer under a given name, a
     * protected path, a URL with no path, and fail on a 404.
     *
     * @throws IOException Thrown on test failure.
     */
    @Test
    public void fromUrl() throws IOException
    {
        String path = folder.getRoot().getPath();

        // Saved under the last segment of the URL path.
        File file = FileUtilities.fromUrl(base + "/docs/a/file.txt", path);
        assertEquals(new File(path, "file.txt"), file);
        assertEquals("/docs/a/file.txt", Files.readString(file.toPath()));

        // The file holds the plain path, so the gzipped answer must have been unpacked.
        file = FileUtilities.fromUrl(base + "/gz", path, "plain.txt");
        assertEquals("/gz", Files.readString(new File(path, "plain.txt").toPath()));

        file = FileUtilities.fromUrl(base + "/secure/s.txt", path, null, "user", "secret");
        assertEquals("/secure/s.txt", Files.readString(file.toPath()));

        // A URL with no path reaches the server as "/" and is saved as "index.html".
        file = FileUtilities.fromUrl(base, path);
        assertEquals(new File(path, "index.html"), file);
        assertEquals("/", Files.readString(file.toPath()));

        // A 404 throws IOException even though the server sends a body.
        assertThrows(IOException.class, () -> FileUtilities.fromUrl(base + "/missing", path));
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
        // The body is the request path, so each test can tell which path was fetched.
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.getBytes(StandardCharsets.UTF_8);

        if (path.equals("/gz")) body = gzip(body, exchange);
        // For "/gz" the length is that of the gzipped bytes, which differs from the path's.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
