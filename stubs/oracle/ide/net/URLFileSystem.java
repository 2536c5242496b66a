/*
 * Stands in for the IDE host's URL file system: the helpers registered by protocol, the URL rules
 * that the add-in uses, and the file data that listings return.
 */
package oracle.ide.net;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class URLFileSystem
{
    private static final Map<String, URLFileSystemHelper> _helpers =
        new ConcurrentHashMap<String, URLFileSystemHelper>();

    /**
     * The host's part: installs the helper that serves a protocol.
     */
    public static void registerHelper(String protocol, URLFileSystemHelper helper)
    {
        _helpers.put(protocol, helper);
    }

    public static URLFileSystemHelper findHelper(String protocol)
    {
        return _helpers.get(protocol);
    }

    public static URLFileSystemHelper findHelper(URL url)
    {
        return findHelper(url.getProtocol());
    }

    public static boolean isDirectoryPath(URL url)
    {
        return url.getPath().endsWith("/");
    }

    /**
     * True when url lies below the directory base: same protocol and host, and a longer path that
     * starts with base's.
     */
    public static boolean isBaseURLFor(URL base, URL url)
    {
        String basePath = base.getPath();
        String path = url.getPath();
        return base.getProtocol().equals(url.getProtocol()) && base.getHost().equals(url.getHost())
            && path.length() > basePath.length() && path.startsWith(basePath);
    }

    /**
     * The last path segment, without the trailing '/' of a directory URL.
     */
    public static String getFileName(URL url)
    {
        String path = url.getPath();
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * One entry of a listing. Attribute bits: 1 directory, 2 regular file, 4 hidden.
     */
    public static class FileInfo
    {
        private final URL _url;
        protected final int attributes;
        private final long _lastModified;
        private final long _length;

        public FileInfo(URL url, int attributes, long lastModified, long length)
        {
            _url = url;
            this.attributes = attributes;
            _lastModified = lastModified;
            _length = length;
        }

        public URL getURL()
        {
            return _url;
        }

        public boolean isDirectory()
        {
            return (attributes & 1) != 0;
        }

        public boolean isFile()
        {
            return (attributes & 2) != 0;
        }

        public boolean isHidden()
        {
            return (attributes & 4) != 0;
        }

        public long lastModified()
        {
            return _lastModified;
        }

        public long length()
        {
            return _length;
        }
    }
}
