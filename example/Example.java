import com.tordelor.io.FileUtilities;
import com.tordelor.util.StringUtilities;

import java.io.File;

/**
 * Save a URL into a folder, read the saved file back and print it escaped
 * for use as XML data.
 */
public final class Example
{
    private Example() { }

    /**
     * Run the example.
     *
     * @param args The URL to save, followed by the folder to save it into.
     *
     * @throws Exception Thrown if the URL cannot be saved or read back.
     */
    public static void main(String[] args) throws Exception
    {
        // The URL is saved under its own name in the folder given; a missing argument throws
        // ArrayIndexOutOfBoundsException.
        File file = FileUtilities.fromUrl(args[0], args[1]);
        // The escaping is for character data, so quotes are left as they are.
        System.out.print(StringUtilities.toXMLCharacters(StringUtilities.fromFile(file.getPath())));
    }
}
