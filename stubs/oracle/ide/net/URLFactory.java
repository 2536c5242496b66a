/*
 * Stands in for the IDE host's URL factory. Nothing is percent-encoded, so a name that goes out
 * through newURL comes back equal from URLFileSystem.getFileName. A malformed URL gives null.
 */
package oracle.ide.net;

import java.net.MalformedURLException;
import java.net.URL;

public final class URLFactory
{
    public static URL newURL(String spec)
    {
        return newURL(null, spec);
    }

    public static URL newURL(URL base, String relative)
    {
        try
        {
            return new URL(base, relative);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /**
     * The same as newURL, in directory form: ending in '/'.
     */
    public static URL newDirURL(URL base, String name)
    {
        return newURL(base, name.endsWith("/") ? name : name + "/");
    }

    /**
     * A file: URL whose getPath() is exactly the path given.
     */
    public static URL newFileURL(String path)
    {
        try
        {
            return new URL("file", "", path);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }
}
