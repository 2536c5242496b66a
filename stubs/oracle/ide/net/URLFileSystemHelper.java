/*
 * Stands in for the IDE host's helper for file: URLs: every call works on the real disk through
 * java.io and java.nio. Directory URLs end in '/'. Listeners are recorded for their roots; the
 * stand-in fires no events.
 */
package oracle.ide.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import oracle.ide.net.URLFileSystem.FileInfo;

/**
 * Each call turns its URL into a File through toFile, which takes the URL's path as it stands.
 * list is built from ls. ls gives each entry attribute bits: 1 for a directory, 2 for a regular
 * file and 4 for a hidden one. Listeners are kept in one map per root, guarded by locking that
 * map.
 */
public class URLFileSystemHelper
{
    private final Map<URL, Set<URLFileSystemListener>> _listeners =
        new HashMap<URL, Set<URLFileSystemListener>>();

    public boolean exists(URL url)
    {
        return toFile(url).exists();
    }

    /**
     * -1 for a missing file.
     */
    public long getLength(URL url)
    {
        File file = toFile(url);
        return file.exists() ? file.length() : -1;
    }

    /**
     * -1 for a missing file.
     */
    public long lastModified(URL url)
    {
        File file = toFile(url);
        return file.exists() ? file.lastModified() : -1;
    }

    public boolean isDirectory(URL url)
    {
        return toFile(url).isDirectory();
    }

    public boolean isHidden(URL url)
    {
        return toFile(url).isHidden();
    }

    public boolean isRegularFile(URL url)
    {
        return toFile(url).isFile();
    }

    public URL[] list(URL dirURL)
    {
        return list(dirURL, null);
    }

    /**
     * Null when dirURL is no directory.
     */
    public URL[] list(URL dirURL, URLFilter filter)
    {
        FileInfo[] infos = ls(dirURL, filter);
        if (infos == null)
            return null;
        URL[] urls = new URL[infos.length];
        for (int i = 0; i < infos.length; i++)
            urls[i] = infos[i].getURL();
        return urls;
    }

    public FileInfo[] ls(URL dirURL)
    {
        return ls(dirURL, null);
    }

    /**
     * Null when dirURL is no directory; sub-directories come in directory form.
     */
    public FileInfo[] ls(URL dirURL, URLFilter filter)
    {
        File[] files = toFile(dirURL).listFiles();
        if (files == null)
            return null;
        List<FileInfo> infos = new ArrayList<FileInfo>(files.length);
        for (File file : files)
        {
            boolean isDirectory = file.isDirectory();
            URL url = isDirectory ? URLFactory.newDirURL(dirURL, file.getName())
                : URLFactory.newURL(dirURL, file.getName());
            int attributes = (isDirectory ? 1 : 0) | (file.isFile() ? 2 : 0) | (file.isHidden() ? 4 : 0);
            if (filter == null || filter.accept(url))
                infos.add(new FileInfo(url, attributes, file.lastModified(), file.length()));
        }
        return infos.toArray(new FileInfo[infos.size()]);
    }

    public boolean mkdir(URL url)
    {
        return toFile(url).mkdir();
    }

    public boolean mkdirs(URL url)
    {
        return toFile(url).mkdirs();
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public void delete(URL url)
    throws IOException
    {
        try (Stream<Path> paths = Files.walk(toFile(url).toPath()))
        {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(path);
        }
    }

    public void rename(URL oldURL, URL newURL)
    throws IOException
    {
        Files.move(toFile(oldURL).toPath(), toFile(newURL).toPath());
    }

    public URL createTempFile(String prefix, String suffix, URL directory)
    throws IOException
    {
        File file = File.createTempFile(prefix, suffix, toFile(directory));
        return URLFactory.newURL(directory, file.getName());
    }

    public OutputStream openOutputStream(URL url)
    throws IOException
    {
        return new FileOutputStream(toFile(url));
    }

    public boolean setLastModified(URL url, long time)
    {
        return toFile(url).setLastModified(time);
    }

    public boolean setReadOnly(URL url, boolean flag)
    {
        return toFile(url).setWritable(!flag);
    }

    public void addURLFileSystemListener(URL rootURL, URLFileSystemListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.computeIfAbsent(rootURL, root -> new HashSet<URLFileSystemListener>()).add(listener);
        }
    }

    public void removeURLFileSystemListener(URL rootURL, URLFileSystemListener listener)
    {
        synchronized (_listeners)
        {
            Set<URLFileSystemListener> listeners = _listeners.get(rootURL);
            if (listeners != null && listeners.remove(listener) && listeners.isEmpty())
                _listeners.remove(rootURL);
        }
    }

    /**
     * The enclosing directory in directory form; null above the file system's root.
     */
    public URL getParent(URL url)
    {
        String path = url.getPath();
        int end = path.lastIndexOf('/', path.length() - 2);
        return (end < 0) ? null : URLFactory.newURL(url, path.substring(0, end + 1));
    }

    public boolean isBaseURLFor(URL base, URL url)
    {
        return URLFileSystem.isBaseURLFor(base, url);
    }

    private static File toFile(URL url)
    {
        return new File(url.getPath());
    }
}
