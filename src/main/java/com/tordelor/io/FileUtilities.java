package com.tordelor.io;

import com.tordelor.SimpleAuthenticator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * A set of simple utility methods to work with the file system.
 */
public final class FileUtilities
{
    /**
     * Property to determine the file separator character in use.
     */
    public static final String FILE_SEPARATOR = System.getProperties().getProperty("file.separator");

    /**
     * Property to determine the end-of-line character(s) in use.
     */
    public static final String END_OF_LINE = System.getProperties().getProperty("line.separator");

    private FileUtilities() { }

    /**
     * Copy a file to another. This method will create any parent directories
     * for <code>destination</code> as necessary.
     *
     * @param source String containing the absolute path to source file to copy.
     * @param destination String containing the absolute path to destination
     * file path or directory.
     *
     * @throws IOException Thrown if there are errors reading file(s).
     */
    public static void copy(String source, String destination) throws IOException
    {
        copy(new File(source), new File(destination));
    }

    /**
     * Copy <code>source</code> to <code>destination</code>. This method will
     * create any parent directories for <code>destination</code> as necessary.
     *
     * @param source Source file to copy.
     * @param destination Either the destination file absolute path or a directory
     * in which to copy <code>source</code>.
     *
     * @return File the file that was written.
     *
     * @throws IOException Thrown if there are errors reading file(s).
     */
    public static File copy(File source, File destination) throws IOException
    {
        // A missing source or a directory source is rejected with IllegalArgumentException rather
        // than IOException, so callers catching only IOException will not see it.
        if (source.exists() && source.isFile())
        {
            // A destination that exists and is not a file is treated as a directory, so the copy
            // keeps the source name inside it; a destination that does not exist is always taken
            // as the target file path.
            if (destination.exists() && !destination.isFile())
                destination = new File(destination.getAbsolutePath() + FILE_SEPARATOR
                                       + source.getName());

            // Parent directories must exist before FileOutputStream opens the destination,
            // otherwise opening it fails when the parent is absent.
            mkdirs(destination);

            byte[] buffer = new byte[8192];
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(source));
            BufferedOutputStream outputStream = null;

            try
            {
                outputStream = new BufferedOutputStream(new FileOutputStream(destination));
                int length;

                while ((length = inputStream.read(buffer, 0, buffer.length)) != -1)
                    outputStream.write(buffer, 0, length);
            }
            finally
            {
                // The output is closed first so buffered bytes are flushed before the input is
                // released; the input is still closed if flushing the output fails.
                if (outputStream != null) IOUtilities.close(outputStream);
                IOUtilities.close(inputStream);
            }
        }
        else throw new IllegalArgumentException("Source file is not valid!");

        return destination;
    }

    /**
     * Delete the specified path.
     *
     * @param path Absolute path of the file or directory to delete.
     * @param delete If true, then delete the directory along with its contents.
     *
     * @return int containing the total number of files and directories deleted.
     *
     * @throws SecurityException if the SecurityManager determine delete access
     * to a file or directory to be deleted violates the security policy.
     */
    public static int delete(String path, boolean delete) throws SecurityException
    {
        return delete(new File(path), delete);
    }

    /**
     * Delete the specified file or recursively delete the directory and its
     * contents.
     *
     * @param file Path of the file or directory to delete.
     * @param delete If true, then delete the directory along with its contents.
     *
     * @return int containing the total number of files and directories deleted.
     *
     * @throws SecurityException if the SecurityManager determine delete access
     * to a file or directory to be deleted violates the security policy.
     */
    public static int delete(File file, boolean delete) throws SecurityException
    {
        int total = 0;

        // A plain file is deleted directly; anything else, including a path that does not exist,
        // goes through the directory branch, where listFiles returns null and only a log line is
        // written.
        if (file.isFile())
        {
            if (delete(file)) ++total;
        }
        else
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    // Subdirectories are always removed with their contents, whatever the caller
                    // passed; the flag only governs whether this top-level directory itself is
                    // removed.
                    if (child.isDirectory()) total += delete(child, true);
                    else
                    {
                        if (delete(child)) ++total;
                    }
                }
            }
            else
            {
                IOUtilities.logger.fine("Unable to list children for directory "
                                        + file.getAbsolutePath());
            }

            if (delete)
            {
                if (file.delete()) ++total;
                else
                    IOUtilities.logger.warning("Unable to delete directory " + file.getAbsolutePath());
            }
        }

        return total;
    }

    /**
     * Create the parent directories for the specified file.
     *
     * @param file File for which to create the parent directories.
     */
    public static void mkdirs(File file)
    {
        File parent = file.getParentFile();
        // mkdirs failures are not reported here; a later open of the file surfaces the problem as
        // an IOException.
        if ((parent != null) && !parent.exists()) parent.mkdirs();
    }

    /**
     * Create a file from the specified URL. The file is named as provided in
     * the URL path, and the directory part of the URL path is used as the
     * local path.
     *
     * <p>If optional <code>path</code> and <code>name</code> are provided,
     * then they are used as the file path and name instead.</p>
     *
     * @param url URL to use as a source to download.
     * @param parameters The optional local path and base file name to create.
     * It must be of the form (base_path, file_name, user_name, password).
     *
     * @return File object referring to the file created by extracting the
     * <code>url</code> contents.
     *
     * @throws IOException Thrown if there are errors reading from URL or
     * writing to local file.
     */
    public static File fromUrl(String url, String... parameters) throws IOException
    {
        URL httpUrl = new URL(url);
        String urlPath = httpUrl.getPath();
        // The leading slash of the URL path, if any, is dropped so the remainder becomes a
        // relative local path.
        if (urlPath.length() > 0) urlPath = urlPath.substring(1);

        int index = urlPath.lastIndexOf('/');
        String path = parameters.length > 0 ? parameters[0] : null;
        if (path == null)
        {
            path = urlPath;
            // Example: for path "/docs/a/file.txt" the stripped path is "docs/a/file.txt", index
            // is 6, and the local directory becomes "docs/a".
            if (index != -1) path = path.substring(0, index);
        }

        urlPath = urlPath.substring(index + 1);
        // A path that is empty or ends in "/" leaves no file name, so "index.html" is used as the
        // name.
        if (urlPath.length() == 0) urlPath = "index.html";

        String name = parameters.length > 1 ? parameters[1] : urlPath;
        if (name == null) name = urlPath;

        // With no slash, the directory and the name are both the whole path; clearing the
        // directory keeps "file.txt" from becoming "file.txt/file.txt".
        if (((parameters.length == 0) || (parameters[0] == null)) && path.equals(name))
            path = "";

        // User name and password are only read when more than two parameters are given, and then
        // both must be present or index 3 is out of bounds; the authenticator set is process-wide.
        if (parameters.length > 2) setAuthenticator(parameters[2], parameters[3]);

        return fromUrl(httpUrl, path, name);
    }

    /**
     * Write the specified input stream to a set of files, by buffering
     * and writing to all files as data is read from the input stream. All
     * files are written with platform default encoding.
     *
     * @param inputStream Input stream to read from.
     * @param fileNames Set of local files to write to.
     *
     * @throws IOException Thrown if there are errors reading from or writing
     * to specified files.
     */
    public static void writeToFiles(InputStream inputStream, String[] fileNames)
        throws IOException
    {
        TeeOutputStream tee = new TeeOutputStream(fileNames);
        writeToFiles(inputStream, tee);
    }

    /**
     * Write the specified input stream to a set of files, by buffering
     * and writing to all files as data is read from the input stream. All
     * files are written with platform default encoding.
     *
     * @param inputStream Input stream to read from.
     * @param files Array of files to write to.
     *
     * @throws IOException Thrown if there are errors reading from or writing
     * to specified files.
     */
    public static void writeToFiles(InputStream inputStream, File[] files)
        throws IOException
    {
        TeeOutputStream tee = new TeeOutputStream(files);
        writeToFiles(inputStream, tee);
    }

    /**
     * Set the static authenticator instance with the specified credentials.
     *
     * @param userName String containing the login credentials to use to access
     * HTTP URLs.
     * @param password String containing the login credentials to use to access
     * HTTP URLs.
     */
    public static void setAuthenticator(String userName, String password)
    {
        // Authenticator.setDefault replaces the JVM-wide default, so these credentials apply to
        // every later HTTP connection in the process, not only to the next call.
        Authenticator.setDefault(new SimpleAuthenticator(userName, password));
    }

    /**
     * Write the contents of the specified URL to a local file.
     *
     * @param url URL to use as a source to download.
     * @param path String containing the local path to file to create.
     * @param name String containing the base file name to create.
     *
     * @return File object referring to the file created by extracting the
     * <code>url</code> contents.
     *
     * @throws IOException Thrown if there are errors reading from URL or
     * writing to local file.
     */
    private static File fromUrl(URL url, String path, String name) throws IOException
    {
        File result = null;
        HttpURLConnection httpConnection = null;

        try
        {
            // An empty or null path leaves the name relative to the working directory.
            result = new File((((path != null) && (path.length() > 0)) ? (path + FILE_SEPARATOR) : "")
                              + name);
            httpConnection = (HttpURLConnection) url.openConnection();
            // Gzip is requested, so the response has to be checked for a Content-Encoding of gzip
            // before it is written.
            httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            readResponseFromUrl(httpConnection, result);
        }
        finally
        {
            // disconnect runs even when reading fails, so the connection is released on every
            // path.
            if (httpConnection != null) httpConnection.disconnect();
        }
        return result;
    }

    /**
     * Read the contents of the input stream from the specified HTTP connection.
     *
     * @param httpConnection HttpURLConnection to use.
     * @param file File to write response to.
     *
     * @throws IOException Thrown if there are errors reading data from input
     * stream from <code>httpConnection</code> or writing to <code>file</code>.
     */
    private static void readResponseFromUrl(HttpURLConnection httpConnection, File file)
        throws IOException
    {
        boolean gzipped = false;
        String value = httpConnection.getHeaderField("Content-Encoding");
        // Both spellings are tried because a lookup by a different letter case may not match on
        // every connection implementation.
        if (value == null) value = httpConnection.getHeaderField("Content-encoding");
        if ((value != null) && value.contains("gzip")) gzipped = true;

        BufferedInputStream instream = gzipped ? new BufferedInputStream(new GZIPInputStream
                                                                             (httpConnection.getInputStream()))
                                           : new BufferedInputStream(httpConnection.getInputStream());
        try
        {
            // The tee is closed by writeToFiles, so the file is flushed and closed before the
            // input stream is closed here.
            writeToFiles(instream, new File[]{file});
        }
        finally
        {
            IOUtilities.close(instream);
        }
    }

    /**
     * Write the specified input stream using the specified tee output stream and
     * its associated set of output streams. Write to all files as data is read
     * from the input stream. All files are written with platform default encoding.
     *
     * @param inputStream Input stream to read from.
     * @param tee TeeOutputStream to write to.
     *
     * @throws IOException Thrown if there are errors reading from or writing
     * to specified files.
     */
    private static void writeToFiles(InputStream inputStream, TeeOutputStream tee)
        throws IOException
    {
        byte[] buffer = new byte[8192];
        int length;
        try
        {
            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1)
                tee.write(buffer, 0, length);
        }
        finally
        {
            // Closing the tee in finally keeps file handles from leaking on a read failure; the
            // input stream stays open and is the caller's to close.
            IOUtilities.close(tee);
        }
    }

    /**
     * Delete the specified file and log a warning message if any errors occur.
     *
     * @param file File to delete.
     *
     * @return boolean if <code>file</code> was successfully deleted.
     */
    private static boolean delete(File file) throws SecurityException
    {
        boolean result = true;

        // The outcome is reported through the return value and a log warning rather than an
        // exception, so delete counts only successful removals.
        if (!file.delete())
        {
            IOUtilities.logger.warning("Unable to delete file " + file.getAbsolutePath());
            result = false;
        }

        return result;
    }
}
