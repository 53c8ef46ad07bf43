package com.tordelor.util;

import com.tordelor.io.FileUtilities;
import com.tordelor.io.IOUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * A set of simple utility methods that operate on string values or
 * otherwise relate to string manipulations.
 */
public final class StringUtilities
{
    /**
     * A system specific character sequence that represents the end of a line.
     */
    public final static String endOfLine = FileUtilities.END_OF_LINE;

    private StringUtilities() { }

    /**
     * Create a string by reading from the specified URL.
     *
     * @param url URL from which to read data.
     *
     * @return data read from URL in string format.
     *
     * @throws IOException Thrown if there are errors reading from <code>url</code>.
     */
    public static String fromUrl(String url) throws IOException
    {
        String result = null;
        HttpURLConnection httpConnection = null;

        try
        {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setRequestProperty("Accept-Encoding", "gzip");

            result = readResponseFromUrl(httpConnection);
        }
        finally
        {
            if (httpConnection != null) httpConnection.disconnect();
        }

        return result;
    }


    /**
     * Read the input from the URL by using data specified by the supplied name-value
     * pair as a HTTP POST request.
     *
     * @param url String containing the URL to connect to.
     * @param properties Properties object containing the name-value pair to use
     * for data to POST to the URL.
     *
     * @return String containing data read from the URL.
     *
     * @throws IOException Thrown if there are any errors reading from URL.
     */
    public static String fromUrl(String url, Properties properties) throws IOException
    {
        String result = null;
        HttpURLConnection httpConnection = null;
        StringBuilder body = new StringBuilder();

        if (properties != null)
        {
            for (Enumeration enumeration = properties.propertyNames(); enumeration.hasMoreElements();)
            {
                String name = (String) enumeration.nextElement();
                body.append(URLEncoder.encode(name, StandardCharsets.UTF_8));
                body.append('=');
                body.append(URLEncoder.encode(properties.getProperty(name), StandardCharsets.UTF_8));
                body.append('&');
            }
        }

        try
        {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setAllowUserInteraction(false);
            httpConnection.setDoOutput(true);
            httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            // The declared length is one less than the builder to skip the trailing "&"; with no
            // properties this sends "-1".
            httpConnection.setRequestProperty("Content-length", String.valueOf(body.length() - 1));

            if (body.length() > 0)
            {
                PrintWriter writer = new PrintWriter(httpConnection.getOutputStream());
                try
                {
                    // The final "&" separator appended by the loop is left off the written body.
                    writer.print(body.substring(0, body.length() - 1));
                }
                finally
                {
                    IOUtilities.close(writer);
                }
            }
            result = readResponseFromUrl(httpConnection);
        }
        finally
        {
            if (httpConnection != null) httpConnection.disconnect();
        }
        return result;
    }

    /**
     * Create a string by reading from the specified URL using the specified
     * authenticator credentials.
     *
     * @param url URL from which to read data.
     * @param userName String containing the login credentials to use to access
     * HTTP URLs.
     * @param password String containing the login credentials to use to access
     * HTTP URLs.
     *
     * @return data read from URL in string format.
     *
     * @throws IOException Thrown if there are errors reading from <code>url</code>.
     */
    public static String fromUrl(String url, String userName, String password) throws IOException
    {
        // The credentials become the JVM-wide default authenticator and remain in force after this
        // call returns.
        FileUtilities.setAuthenticator(userName, password);
        return fromUrl(url);
    }

    /**
     * Read the input from the URL by using data specified by the supplied name-value
     * pair as a HTTP POST request using the specified authenticator credentials.
     *
     * @param url String containing the URL to connect to.
     * @param properties Properties object containing the name-value pair to use
     * for data to POST to the URL.
     * @param userName String containing the login credentials to use to access
     * HTTP URLs.
     * @param password String containing the login credentials to use to access
     * HTTP URLs.
     *
     * @return String containing data read from the URL.
     *
     * @throws IOException Thrown if there are any errors reading from URL.
     */
    public static String fromUrl(String url, Properties properties, String userName, String password)
        throws IOException
    {
        FileUtilities.setAuthenticator(userName, password);
        return fromUrl(url, properties);
    }

    /**
     * Parse the specified HTTP Content-Type header value to return the first
     * character set value in it.
     *
     * @param type String containing the value of the <code>Content-Type</code>
     * HTTP header attribute.
     *
     * @return String containing the first character set specification found
     * in <code>type</code>. If no such value is found, returns null.
     */
    public static String parseEncoding(String type)
    {
        if (type == null) return type;

        StringBuilder builder = new StringBuilder();
        int length = type.length();

        int index = type.indexOf("charset");
        if (index != -1)
        {
            // Eight skips "charset" plus the following character, assumed to be "="; a header
            // that ends before a value starts has no charset, so null is returned.
            index += 8;
            if (index >= length) return null;

            char currentChar = type.charAt(index);
            // One opening quote is skipped so a quoted value such as charset="utf-8" yields the
            // bare name.
            if ((currentChar == '\"') || (currentChar == '\'')) ++index;
            if (index >= length) return null;
            currentChar = type.charAt(index);

            while (true)
            {
                if ((currentChar == '\r') || (currentChar == '\n') || (currentChar == ' ')
                    || (currentChar == ';') || (currentChar == '\'') || (currentChar == '\"'))
                    break;

                ++index;

                // Reaching the end breaks before the current character is appended, which is why
                // it is added after the loop.
                if (index >= length) break;

                builder.append(currentChar);

                currentChar = type.charAt(index);
            }

            // The last character of the value is not appended inside the loop.
            if (index == length) builder.append(currentChar);
        }

        String result = null;
        // The name is upper-cased, so "charset=utf-8" returns "UTF-8"; null is returned when no
        // charset is present.
        if (builder.length() > 0) result = builder.toString().toUpperCase();
        return result;
    }

    /**
     * Read data from the specified file and return it as a string value.
     *
     * @param file Path of the file from which to read data.
     *
     * @return String containing the file data.
     *
     * @throws IOException Thrown if there are any errors reading from <code>file</code>.
     */
    public static String fromFile(String file) throws IOException
    {
        String result = null;

        BufferedReader reader = new BufferedReader(new FileReader(file));

        try
        {
            result = readData(reader);
        }
        finally
        {
            IOUtilities.close(reader);
        }

        return result;
    }

    /**
     * Read data from the specified file and return it as a string value.
     *
     * @param file Path of the file from which to read data.
     * @param encoding Character encoding to use to read from file.
     *
     * @return String containing the file data.
     *
     * @throws IOException Thrown if there are any errors reading from <code>file</code>.
     */
    public static String fromFile(String file, String encoding) throws IOException
    {
        String result = null;

        BufferedReader reader = new BufferedReader(new InputStreamReader
                                                       (new FileInputStream(file), encoding));

        try
        {
            result = readData(reader);
        }
        finally
        {
            IOUtilities.close(reader);
        }

        return result;
    }

    /**
     * Write the specified data to the file path specified.
     *
     * @param content String containing the data to write.
     * @param file Name of the file to write data to.
     *
     * @throws IOException Thrown if there are any errors writing <code>content</code>
     * to <code>file</code>.
     */
    public static void toFile(String content, String file) throws IOException
    {
        File f = new File(file);
        FileUtilities.mkdirs(f);
        BufferedWriter writer = new BufferedWriter(new FileWriter(f));

        try
        {
            writer.write(content, 0, content.length());

            // A line separator is appended when the content does not end with a newline, so the
            // file always ends with one.
            if (!content.endsWith("\n")) writer.newLine();
        }
        finally { IOUtilities.close(writer); }
    }

    /**
     * Write the specified data to the file path specified.
     *
     * @param content String containing the data to write.
     * @param file Name of the file to write data to.
     * @param encoding Character encoding to use to write to file.
     *
     * @throws IOException Thrown if there are any errors writing <code>content</code>
     * to <code>file</code>.
     */
    public static void toFile(String content, String file, String encoding)
        throws IOException
    {
        File f = new File(file);
        FileUtilities.mkdirs(f);

        // The FileOutputStream is opened from the path string after mkdirs on the File, and both
        // name the same path.
        BufferedWriter writer = new BufferedWriter
            (new OutputStreamWriter(new FileOutputStream(file), encoding));

        try
        {
            writer.write(content, 0, content.length());

            if (!content.endsWith("\n")) writer.newLine();
        }
        finally { IOUtilities.close(writer); }
    }

    /**
     * Produce a stack trace for the specified exception.
     *
     * @param throwable Throwable from where to produce stack trace.
     *
     * @return String containing the stack trace of <code>throwable</code>, its
     * exception and any caused by exceptions.
     */
    public static String stackTrace(Throwable throwable)
    {
        StringBuilder builder = new StringBuilder(1024);
        // A null message is appended as the text "null".
        builder.append(throwable.getMessage());
        builder.append(StringUtilities.endOfLine);
        printTrace(throwable, builder);

        for (Throwable cause = throwable.getCause(); cause != null; cause = cause.getCause())
        {
            builder.append("Caused by: ");
            builder.append(cause.toString());
            builder.append(StringUtilities.endOfLine);
            printTrace(cause, builder);
        }
        return builder.toString();
    }

    /**
     * Escape the specified string, replacing &amp;, &lt;, &gt;, &quot; and
     * &apos; characters with XML safe, escaped representations.
     *
     * @param string String to escape for use within XML.
     *
     * @return escaped version of <code>string</code> to use as an XML attribute
     * value.
     *
     * @deprecated This method has no means to avoid double escaping content,
     * and could be problematic. Use {@link #fromXML} and {@link #toXMLAttribute}
     * instead.
     */
    @Deprecated
    public static String toXML(String string) { return toXMLAttribute(string.toCharArray()); }

    /**
     * Escape the specified string, replacing &amp;, &lt;, &gt;, &quot; and
     * &apos; characters with XML safe, escaped representations.
     *
     * @param string String to escape for use within XML.
     * @param index Optional offset within <code>string</code> to use as the
     * starting position for data to escape, followed by the number of characters
     * to escape.
     *
     * @return escaped version of <code>string</code> to use as an XML attribute
     * value.
     *
     * @deprecated This method has no means to avoid double escaping content,
     * and could be problematic. Use {@link #fromXML} and {@link #toXMLAttribute}
     * instead.
     */
    @Deprecated
    public static String toXML(char[] string, int... index) { return toXMLAttribute(string, index); }

    /**
     * Escape the specified string, replacing &amp;, &lt;, &gt;, &quot; and
     * &apos; characters with XML safe, escaped representations. If
     * <code>string</code> is null, returns it as is.
     *
     * @param string String to escape for use within an XML attribute.
     *
     * @return escaped version of <code>string</code> to use as an XML attribute
     * value.
     */
    public static String toXMLAttribute(String string)
    {
        return (string == null) ? string : toXMLAttribute(string.toCharArray());
    }

    /**
     * Escape the specified string, replacing &amp;, &lt;, &gt;, &quot; and
     * &apos; characters with XML safe, escaped representations. If
     * <code>string</code> is null, returns it as is.
     *
     * @param string String to escape for use within an XML attribute.
     * @param index Optional offset within <code>string</code> to use as the
     * starting position for data to escape, followed by the number of characters
     * to escape. Both values must be specified together.
     *
     * @return escaped version of <code>string</code> to use as an XML attribute
     * value.
     */
    public static String toXMLAttribute(char[] string, int... index)
    {
        if (string == null) return null;

        // The offset and count are used only when exactly two values are given; any other count
        // escapes the whole array.
        int start = (index.length == 2) ? index[0] : 0;
        int length = (index.length == 2) ? index[1] : string.length;

        StringBuilder builder = new StringBuilder(length + 256);

        // start plus length must lie within the array, or ArrayIndexOutOfBoundsException is
        // thrown.
        for (int i = start; i < (start + length); ++i)
        {
            switch (string[i])
            {
                case '&':
                    // An ampersand that already begins "&amp;" is kept, so already escaped
                    // ampersands are not escaped again; other entities such as "&lt;" still get
                    // their ampersand escaped.
                    if (((i + 4) < string.length) && (string[i + 1] == 'a')
                        && (string[i + 2] == 'm') && (string[i + 3] == 'p')
                        && (string[i + 4] == ';'))
                        builder.append(string[i]);
                    else
                        builder.append("&amp;");
                    break;

                case '<':
                    builder.append("&lt;");
                    break;

                case '>':
                    builder.append("&gt;");
                    break;

                case '\"':
                    builder.append("&quot;");
                    break;

                case '\'':
                    builder.append("&apos;");
                    break;

                default:
                    builder.append(string[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Escape the specified string, replacing the &amp;, &lt; and &gt; characters with
     * XML safe, escaped representations. If <code>string</code> is null, returns
     * it as is.
     *
     * @param string String to escape for use as XML data.
     *
     * @return escaped version of <code>string</code> to use as data within an
     * XML tag.
     */
    public static String toXMLCharacters(String string)
    {
        return (string == null) ? string : toXMLCharacters(string.toCharArray());
    }

    /**
     * Escape the specified string, replacing the &amp;, &lt; and &gt; characters
     * with XML safe, escaped representations.
     *
     * @param string String to escape for use as XML data.
     * @param index Optional offset within <code>string</code> to use as the
     * starting position for data to escape, followed by the number of characters
     * to escape. Both values must be specified together.
     *
     * @return escaped version of <code>string</code> to use as data within an
     * XML tag.
     */
    public static String toXMLCharacters(char[] string, int... index)
    {
        if (string == null) return null;

        int start = (index.length == 2) ? index[0] : 0;
        int length = (index.length == 2) ? index[1] : string.length;

        StringBuilder builder = new StringBuilder(length + 256);

        for (int i = start; i < (start + length); ++i)
        {
            switch (string[i])
            {
                case '&':
                    // The same rule as the attribute form: only an existing "&amp;" is preserved.
                    if (((i + 4) < string.length) && (string[i + 1] == 'a')
                        && (string[i + 2] == 'm') && (string[i + 3] == 'p')
                        && (string[i + 4] == ';'))
                        builder.append(string[i]);
                    else
                        builder.append("&amp;");
                    break;

                case '<':
                    builder.append("&lt;");
                    break;

                case '>':
                    builder.append("&gt;");
                    break;

                default:
                    builder.append(string[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Strip the illegal characters that are not valid for XML documents.
     *
     * @param string String value to process.
     *
     * @return String that does not contain characters outside the allowed
     * [#x20 - #xD7FF] | [#xE000 - #xFFFD] | [#x10000 - #x10FFFF] for XML or
     * the tab, carriage return, and line feed characters.
     */
    public static String stripInvalidXMLCharacters(String string)
    {
        if (string == null) return string;

        StringBuilder builder = new StringBuilder(string.length());

        // Code points are walked, so a surrogate pair is kept as one supplementary character and
        // a lone surrogate half falls outside the kept ranges and is dropped.
        for (int ch : string.codePoints().toArray())
        {
            if (((ch == '\t') || (ch == '\n') || (ch == '\r'))
                || ((ch >= ' ') && (ch <= '\ud7ff')) || ((ch >= '\ue000') && (ch <= '\ufffd'))
                || ((ch >= 0x10000) && (ch <= 0x10ffff)))
            {
                builder.appendCodePoint(ch);
            }
        }

        return builder.toString();
    }

    /**
     * Unescape the specified string, replacing &amp;lt;, &amp;gt;,
     * &amp;quot;, &amp;#133;, &amp;apos; and &amp;#92; sequences with the
     * characters they represent. &amp;amp; is left as is. If
     * <code>string</code> is null, returns it as is.
     *
     * @param string String to unescape from XML data.
     *
     * @return unescaped version of <code>string</code> from within an XML tag or
     * XML attribute.
     */
    public static String fromXML(String string)
    {
        if (string == null) return string;

        char[] chars = string.toCharArray();
        StringBuilder builder = new StringBuilder(chars.length);

        for (int i = 0; i < chars.length; ++i)
        {
            boolean processed = false;

            if (chars[i] == '&')
            {
                // Six-character entities are tried first, and each later check is skipped once a
                // match has set processed.
                if (((i + 5) < chars.length))
                {
                    if ((chars[i + 1] == 'a') && (chars[i + 2] == 'p')
                        && (chars[i + 3] == 'o') && (chars[i + 4] == 's')
                        && (chars[i + 5] == ';'))
                    {
                        builder.append('\'');
                        processed = true;
                        i += 5;
                    }
                    else if ((chars[i + 1] == 'q') && (chars[i + 2] == 'u')
                        && (chars[i + 3] == 'o') && (chars[i + 4] == 't')
                        && (chars[i + 5] == ';'))
                    {
                        builder.append('\"');
                        processed = true;
                        i += 5;
                    }
                    else if ((chars[i + 1] == '#') && (chars[i + 2] == '1')
                        && (chars[i + 3] == '3') && (chars[i + 4] == '3')
                        && (chars[i + 5] == ';'))
                    {
                        // "&#133;" becomes the single character 0x85.
                        builder.append((char) 0x85);
                        processed = true;
                        i += 5;
                    }
                }

                if (((i + 4) < chars.length) && (!processed))
                {
                    if ((chars[i + 1] == 'a') && (chars[i + 2] == 'm') && (chars[i + 3] == 'p')
                        && (chars[i + 4] == ';'))
                    {
                        // "&amp;" is kept as written and the index moves past "amp;".
                        builder.append("&amp;");
                        processed = true;
                        i += 4;
                    }
                    else if ((chars[i + 1] == '#') && (chars[i + 2] == '9')
                        && (chars[i + 3] == '2') && (chars[i + 4] == ';'))
                    {
                        builder.append('\\');
                        processed = true;
                        i += 4;
                    }
                }

                if (((i + 3) < chars.length) && (!processed))
                {
                    if ((chars[i + 1] == 'l')
                        && (chars[i + 2] == 't') && (chars[i + 3] == ';'))
                    {
                        builder.append('<');
                        processed = true;
                        i += 3;
                    }
                    else if ((chars[i + 1] == 'g') && (chars[i + 2] == 't')
                        && (chars[i + 3] == ';'))
                    {
                        builder.append('>');
                        processed = true;
                        i += 3;
                    }
                }

                // An unrecognised "&" sequence is copied through unchanged.
                if (!processed) builder.append(chars[i]);
            }
            else builder.append(chars[i]);
        }
        return builder.toString();
    }

    /**
     * Check whether the specified string is empty.
     *
     * @param string String to check.
     *
     * @return boolean true if <code>string</code> is null or empty.
     */
    public static boolean isEmpty(String string)
    {
        return ((string == null) || string.isEmpty());
    }

    /**
     * Read the contents of the input stream from the specified HTTP connection.
     *
     * @param httpConnection HttpURLConnection to use.
     *
     * @return String containing the data read from the supplied connection.
     *
     * @throws IOException Thrown if there are any errors reading from
     * <code>httpConnection</code> or closing the connection.
     */
    private static String readResponseFromUrl(HttpURLConnection httpConnection) throws IOException
    {
        String encoding = parseEncoding(httpConnection.getContentType());
        boolean gzipped = false;
        String value = httpConnection.getHeaderField("Content-Encoding");
        if (value == null) value = httpConnection.getHeaderField("Content-encoding");
        if ((value != null) && value.contains("gzip")) gzipped = true;

        // Any status other than 200, including other 2xx codes, is treated as an error.
        if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
            BufferedReader reader;
            if (encoding == null)
            {
                // Without a charset in Content-Type the platform default encoding is used to
                // decode the body.
                reader = gzipped
                             ? new BufferedReader
                                   (new InputStreamReader(new GZIPInputStream
                                                                 (httpConnection.getInputStream())))
                             :
                             new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            }
            else
            {
                reader = gzipped ? new BufferedReader
                                       (new InputStreamReader
                                            (new GZIPInputStream(httpConnection.getInputStream()),
                                             encoding.toUpperCase()))
                             :
                             new BufferedReader(new InputStreamReader
                                                    (httpConnection.getInputStream(),
                                                     encoding.toUpperCase()));
            }

            String result;

            try
            {
                result = readData(reader);
            }
            finally
            {
                IOUtilities.close(reader);
            }

            return result;
        }
        else
        {
            // The error body becomes the IOException message; when no error body exists the status
            // code is reported instead.
            InputStream inputStream = httpConnection.getErrorStream();

            if (inputStream != null)
            {
                BufferedReader reader = gzipped
                                            ? new BufferedReader(new InputStreamReader(new GZIPInputStream
                                                                                           (inputStream)))
                                            : new BufferedReader(new InputStreamReader(inputStream));

                try
                {
                    // The thrown exception leaves through finally, so the reader is closed before
                    // it reaches the caller.
                    throw new IOException(readData(reader));
                }
                finally
                {
                    IOUtilities.close(reader);
                }
            }
            else throw new IOException("HTTP Error " + httpConnection.getResponseCode());
        }
    }

    /**
     * Read data from the specified buffered reader and return it as a string
     * value.
     *
     * @param reader BufferedReader from which to read data.
     *
     * @return String containing the data read.
     *
     * @throws IOException Thrown if there are any errors reading from <code>reader</code>.
     */
    private static String readData(BufferedReader reader) throws IOException
    {
        StringBuilder builder = new StringBuilder(8192);
        String line;

        while ((line = reader.readLine()) != null)
        {
            builder.append(line);
            // Each line is ended with the platform separator, so original separators are
            // normalised and a final separator is always present when any line was read.
            builder.append(StringUtilities.endOfLine);
        }
        return builder.toString();
    }

    /**
     * Print the stack trace elements of the specified throwable.
     *
     * @param throwable Throwable to process.
     * @param builder StringBuilder to which to append the stack trace.
     *
     * @return StringBuilder to which <code>throwable</code> is appended.
     */
    private static StringBuilder printTrace(Throwable throwable, StringBuilder builder)
    {
        for (StackTraceElement element : throwable.getStackTrace())
        {
            builder.append("\tat ");
            builder.append(element.getClassName());
            builder.append('.');
            builder.append(element.getMethodName());
            builder.append('(');
            builder.append(element.getFileName());
            builder.append(':');
            builder.append(element.getLineNumber());
            builder.append(')');
            builder.append(StringUtilities.endOfLine);
        }
        return builder;
    }
}
