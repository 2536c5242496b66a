/*
 * Stands in for the IDE host's native directory watcher. It watches one root's whole subtree with
 * java.nio.file.WatchService on a daemon thread, watching sub-directories as they appear, and
 * reports created (1), deleted (2) and modified (3) paths relative to the root, '/'-separated.
 * When the root itself goes away the listener's watchCancelled is called. WatchService reports a
 * rename as a delete and a create, so type 4 (renamed, with the old name) never comes from this
 * stand-in. Lost events (OVERFLOW) are ignored, and entries made inside a new sub-directory before
 * it is watched are not reported: the sub-directory's own event still invalidates its parent.
 */
package oracle.ide.natives;

import java.io.IOException;
import java.net.URL;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

public final class DirectoryWatcher
{
    public interface DirectoryListener
    {
        void directoryUpdate(DirectoryEvent event);

        void watchCancelled(DirectoryEvent event);
    }

    public static final class DirectoryEvent
    {
        private final int _eventType;
        private final URL _rootURL;
        private final String _fileName;

        private DirectoryEvent(int eventType, URL rootURL, String fileName)
        {
            _eventType = eventType;
            _rootURL = rootURL;
            _fileName = fileName;
        }

        public int getEventType()
        {
            return _eventType;
        }

        public URL getRootURL()
        {
            return _rootURL;
        }

        public String getFileName()
        {
            return _fileName;
        }

        /**
         * Only a rename (type 4) has an old name, and this stand-in reports none.
         */
        public String getOldFileName()
        {
            return null;
        }
    }

    private final URL _rootURL;
    private final Path _root;
    private final DirectoryListener _listener;
    private final WatchService _service;
    /** Touched by the constructor, then only by the watching thread. */
    private final Map<WatchKey, Path> _keys = new HashMap<WatchKey, Path>();
    private volatile boolean _destroyed;

    private DirectoryWatcher(URL rootURL, Path root, DirectoryListener listener)
    throws IOException
    {
        _rootURL = rootURL;
        _root = root;
        _listener = listener;
        _service = FileSystems.getDefault().newWatchService();
        watchTree(root);
    }

    /**
     * Null when the root is no existing directory or can't be watched.
     */
    public static DirectoryWatcher createDirectoryWatcher(URL rootURL, DirectoryListener listener)
    {
        Path root = Paths.get(rootURL.getPath());
        if (!Files.isDirectory(root))
            return null;
        try
        {
            DirectoryWatcher watcher = new DirectoryWatcher(rootURL, root, listener);
            Thread thread = new Thread(watcher::watch, "DirectoryWatcher " + root);
            thread.setDaemon(true);
            thread.start();
            return watcher;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Closes the watch without waiting for its thread, so callers may hold their own locks.
     */
    public static void destroyDirectoryWatcher(DirectoryWatcher watcher)
    {
        watcher._destroyed = true;
        try
        {
            watcher._service.close();
        }
        catch (IOException e)
        {
            // the thread ends on the closed service all the same
        }
    }

    public URL getRootURL()
    {
        return _rootURL;
    }

    private void watchTree(Path dir)
    throws IOException
    {
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attributes)
            throws IOException
            {
                _keys.put(path.register(_service, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY), path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void watch()
    {
        try
        {
            for (;;)
            {
                WatchKey key = _service.take();
                Path dir = _keys.get(key);
                for (WatchEvent<?> event : key.pollEvents())
                {
                    WatchEvent.Kind<?> kind = event.kind();
                    if (kind == StandardWatchEventKinds.OVERFLOW || dir == null)
                        continue;
                    Path path = dir.resolve((Path) event.context());
                    int type = (kind == StandardWatchEventKinds.ENTRY_CREATE) ? 1
                        : (kind == StandardWatchEventKinds.ENTRY_DELETE) ? 2 : 3;
                    if (type == 1 && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    {
                        try
                        {
                            watchTree(path);
                        }
                        catch (IOException e)
                        {
                            // gone again before it could be watched; its delete event follows
                        }
                    }
                    String name = _root.relativize(path).toString().replace('\\', '/');
                    _listener.directoryUpdate(new DirectoryEvent(type, _rootURL, name));
                }
                if (!key.reset())
                {
                    _keys.remove(key);
                    if (_root.equals(dir))
                    {
                        if (!_destroyed)
                            _listener.watchCancelled(new DirectoryEvent(0, _rootURL, ""));
                        _service.close();
                        return;
                    }
                }
            }
        }
        catch (ClosedWatchServiceException | InterruptedException | IOException e)
        {
            // destroyed: the watch ends
        }
    }
}
