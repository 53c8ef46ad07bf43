package com.tordelor.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An output stream that writes every byte to each of a set of files.
 */
public class TeeOutputStream extends OutputStream
{
    /**
     * Buffered streams of the files written to.
     */
    private final OutputStream[] streams;

    /**
     * Open the named files for writing, creating their parent directories as
     * necessary.
     *
     * @param fileNames Set of local files to write to.
     *
     * @throws IOException Thrown if a file cannot be opened.
     */
    public TeeOutputStream(String[] fileNames) throws IOException
    {
        // Each name becomes a File, relative to the working directory unless it is absolute.
        this(Arrays.stream(fileNames).map(File::new).toArray(File[]::new));
    }

    /**
     * Open the specified files for writing, creating their parent directories
     * as necessary.
     *
     * @param files Array of files to write to.
     *
     * @throws IOException Thrown if a file cannot be opened; the files opened
     * before it are closed again.
     */
    public TeeOutputStream(File[] files) throws IOException
    {
        streams = new OutputStream[files.length];

        for (int i = 0; i < files.length; ++i)
        {
            // Parent directories are made before opening, so a file in a folder not there yet can
            // be written.
            FileUtilities.mkdirs(files[i]);
            try
            {
                streams[i] = new BufferedOutputStream(new FileOutputStream(files[i]));
            }
            catch (IOException e)
            {
                // Close the streams already opened so a failed constructor leaves no open files;
                // streams[i] itself was never set.
                for (int j = 0; j < i; ++j) IOUtilities.close(streams[j]);
                throw e;
            }
        }
    }

    /**
     * Write the specified byte to all files.
     *
     * @param b Byte to write.
     *
     * @throws IOException Thrown if there are errors writing to a file.
     */
    @Override
    public void write(int b) throws IOException
    {
        // Bytes go to the files in array order; a failure at one stream stops the loop and the
        // later files miss the byte.
        for (OutputStream stream : streams) stream.write(b);
    }

    /**
     * Write the specified bytes to all files.
     *
     * @param bytes Array holding the bytes to write.
     * @param offset Position in <code>bytes</code> of the first byte to write.
     * @param length Number of bytes to write.
     *
     * @throws IOException Thrown if there are errors writing to a file.
     */
    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException
    {
        // As with single bytes, a failure part way leaves the later files behind the earlier ones.
        for (OutputStream stream : streams) stream.write(bytes, offset, length);
    }

    /**
     * Flush and close all files, even when one of them fails.
     *
     * @throws IOException The last error met flushing or closing a file.
     */
    @Override
    public void close() throws IOException
    {
        IOException failure = null;

        for (OutputStream stream : streams)
        {
            try
            {
                // BufferedOutputStream flushes before closing, so the buffered bytes reach each
                // file here.
                stream.close();
            }
            catch (IOException e)
            {
                // Keep going so every file is closed; only the last failure is thrown and earlier
                // ones are lost.
                failure = e;
            }
        }

        if (failure != null) throw failure;
    }
}
