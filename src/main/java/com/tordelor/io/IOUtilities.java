package com.tordelor.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A set of simple utility methods to work with streams, readers and writers.
 */
public final class IOUtilities
{
    /**
     * Logger to which the input and output utilities report their problems.
     */
    public static final Logger logger = Logger.getLogger(IOUtilities.class.getName());

    private IOUtilities() { }

    /**
     * Close the specified stream, reader or writer, logging a warning rather
     * than throwing if closing fails.
     *
     * @param closeable Stream, reader or writer to close.
     */
    public static void close(Closeable closeable)
    {
        try
        {
            // A null closeable throws NullPointerException, which is not caught.
            closeable.close();
        }
        catch (IOException e)
        {
            // Only IOException is swallowed and logged with the closeable's text, so this can run
            // in cleanup without hiding an earlier error.
            logger.log(Level.WARNING, "Unable to close " + closeable, e);
        }
    }
}
