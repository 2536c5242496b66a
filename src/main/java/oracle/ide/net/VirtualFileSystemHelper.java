/*
 * Caches directory listings for a wrapped URL file-system helper, so that existence, attribute and
 * listing queries under registered roots are answered from memory instead of by the underlying
 * helper. Adding a listener on a root makes that root active. Lookups under active roots fill a
 * map from directory URL to DirEntry, while writes through this decorator and native watcher
 * events drop entries or mark them dirty, so the next query refetches. Caching starts only when
 * the VFS_ENABLE property is set and enableVFS has been called, and watchers are created only
 * after enableNativeWatching. The map is loaded from a persisted NameSpace record on first cache
 * access, with every loaded entry marked unverified, and shutdownVFS writes it back for each
 * helper in the static list.
 */
package oracle.ide.net;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.ide.natives.DirectoryWatcher;
import oracle.ide.natives.NativeHandler;
import oracle.ide.net.URLFileSystem.FileInfo;
import oracle.ide.persistence.NameSpace;
import oracle.ide.util.Assert;
import oracle.javatools.assembly.AssemblyException;
import oracle.javatools.assembly.AssemblyFactory;
import oracle.javatools.assembly.ObjectArrayFactory;
import oracle.javatools.assembly.ObjectFactory;
import oracle.javatools.assembly.StringFactory;
import oracle.javatools.util.Maps;

/**
 * Decorator over another URLFileSystemHelper; every operation it does not answer from its cache is
 * passed to _helper, and writes made through it also update the cache.
 */
public class VirtualFileSystemHelper extends URLFileSystemHelperDecorator
{
    /**
     * Wraps helper and adds the new instance to the static vfsList, so enableNativeWatching and
     * shutdownVFS also reach it; each construction adds one more element to that list.
     */
    public VirtualFileSystemHelper(
        URLFileSystemHelper helper)
    {
        super(helper);
        registerVFS(this);
    }
    
    /**
     * Master switch, read once from the VFS_ENABLE system property; when false, enableVFS and the
     * other static entry points do nothing, _enabled stays false and every instance method passes
     * straight through to the wrapped helper.
     */
    private static boolean ENABLED = Boolean.getBoolean("VFS_ENABLE");
    /**
     * When true, entries flagged unverified, as every entry loaded from disk is, still count as
     * valid, so they are trusted without a refetch.
     */
    private static boolean USE_UNVERIFIED = false;
    /**
     * When true, loadDirData and saveDirData skip the NameSpace record, so each run starts with an
     * empty cache and nothing is written at shutdown.
     */
    private static boolean SKIP_PERSISTENCE = false;
    /**
     * Turns on negative answers from cached parent listings: findCachedFileInfo and
     * findCachedDirEntry may then report absence without asking the wrapped helper.
     */
    private static boolean CHECK_EXISTENCE = true;
    
    static
    {
        String property;
        
        property = System.getProperty("VFS_USE_UNVERIFIED", "false");
        // Because "false" is passed as the default, the lookup never yields null here;
        // Boolean.valueOf gives true only for the text true in any letter case.
        USE_UNVERIFIED = (property != null) && Boolean.valueOf(property);
        if (USE_UNVERIFIED)
            Assert.println("VFS: Use of unverified info: " + USE_UNVERIFIED);
        
        property = System.getProperty("VFS_SKIP_PERSISTENCE", "false");
        SKIP_PERSISTENCE = (property != null) && Boolean.valueOf(property);
        if (SKIP_PERSISTENCE)
            Assert.println("VFS: Skipping of persistence: " + SKIP_PERSISTENCE);

        // This replaces the initializer above, so the switch is off unless VFS_CHECK_EXISTENCE is
        // set to true.
        CHECK_EXISTENCE =
            Boolean.valueOf(System.getProperty("VFS_CHECK_EXISTENCE","false"));
        if (CHECK_EXISTENCE)
        {
            Assert.println("VFS: Passthrough to file system:VFS_CHECK_EXISTENCE=" +
                           CHECK_EXISTENCE);
        }
    }

    /**
     * Per-area trace switches, each read once from its own system property; they only add
     * Assert.println output and change no behaviour.
     */
    private static final boolean VERBOSE_ENTRY = Boolean.getBoolean("VFS.VERBOSE_ENTRY");
    private static final boolean VERBOSE_HELPER = Boolean.getBoolean("VFS.VERBOSE_HELPER");
    private static final boolean VERBOSE_WATCHER = Boolean.getBoolean("VFS.VERBOSE_WATCHER");
    private static final boolean VERBOSE_LISTENER = Boolean.getBoolean("VFS.VERBOSE_LISTENER");
    private static final boolean VERBOSE_PERSIST = Boolean.getBoolean("VFS.VERBOSE_PERSIST");
    private static final boolean VERBOSE_CACHE = Boolean.getBoolean("VFS.VERBOSE_CACHE");
    private static final boolean VERBOSE_FILTER = Boolean.getBoolean("VFS.VERBOSE_FILTER");
    
    private static final String VERBOSE_ENTRY_PREFIX = "VFS/ENTRY: ";
    /**
     * Guards _enabled and _watcherEnabled, so instance methods can read them through isEnabled and
     * isWatcherEnabled without taking the class lock that the static synchronized methods hold.
     */
    private static final Object ENABLED_LOCK = new Object();
    
    private static boolean _enabled = false;
    private static boolean _watcherEnabled = false;
    
    /**
     * Turns caching on for every helper at once, but only if VFS_ENABLE was set at startup;
     * persisted data is read later, by ensureDataLoaded, on the first cache access after this
     * call.
     */
    public static synchronized void enableVFS()
    {
        if (ENABLED)
        {
            if (VERBOSE_ENTRY)
                Assert.println(VERBOSE_ENTRY_PREFIX + "enableVFS() entry");
            
            synchronized (ENABLED_LOCK)
            {
                _enabled = true;
            }
        }
    }
    
    /**
     * Allows native directory watchers, then asks each registered helper to create watchers for
     * its pending and disabled directories; a helper not serving the file protocol does nothing,
     * and neither does any helper while NativeHandler.isLoaded() is false.
     */
    public static synchronized void enableNativeWatching()
    {
        if (ENABLED)
        {
            if (VERBOSE_ENTRY)
                Assert.println(VERBOSE_ENTRY_PREFIX + "enableNativeWatching() entry");
            
            synchronized (ENABLED_LOCK)
            {
                _watcherEnabled = true;
            }
            
            int numHelpers = vfsList.size();
            for (int i=0; i<numHelpers; i++)
            {
                VirtualFileSystemHelper vfsHelper = vfsList.get(i);
                vfsHelper.updateDirectoryTracking();
            }
        }
    }
    
    /**
     * Clearing _enabled first makes every later instance call pass through to the wrapped helpers;
     * each helper's map is then written to its NameSpace record, and neither the map nor the live
     * watchers are cleared.
     */
    public static synchronized void shutdownVFS()
    {
        if (ENABLED)
        {
            if (VERBOSE_ENTRY)
                Assert.println(VERBOSE_ENTRY_PREFIX + "shutdownVFS() entry");
            
            synchronized (ENABLED_LOCK)
            {
                _enabled = false;
            }
            
            int numHelpers = vfsList.size();
            for (int i=0; i<numHelpers; i++)
            {
                VirtualFileSystemHelper vfsHelper = vfsList.get(i);
                vfsHelper.saveDirData();
            }
        }
    }
    
    /**
     * Marks the cached listing of dirURL dirty, if one exists, so its next lookup refetches it;
     * listings of nested directories are left as they are.
     */
    public static synchronized void invalidateDirectory(URL dirURL)
    {
        invalidateDirectoryImpl(dirURL, false);
    }

    /**
     * Marks every cached listing at or below rootDirURL dirty; the entries stay in the map and
     * each is replaced on its next lookup.
     */
    public static synchronized void invalidateDirectoryTree(URL rootDirURL)
    {
        invalidateDirectoryImpl(rootDirURL, true);
    }
    
    /**
     * Has effect only while the VFS_USE_UNVERIFIED property is absent; otherwise the value taken
     * from the property in the static block stays. Passing true makes entries loaded from disk
     * untrusted until refetched, and passing false trusts them.
     */
    public static synchronized void setVerifyPersistedData(boolean verify)
    {
        Object property = System.getProperty("VFS_USE_UNVERIFIED");
        if (property != null)
        {
            Assert.println("VFS: setVerifyPersistedData( " + verify + " ) overrided by VFS_USE_UNVERIFIED ( " + USE_UNVERIFIED + ")");
            return;
        }        
        USE_UNVERIFIED = !verify;
        Assert.println("VFS: USE_UNVERIFIED = " + USE_UNVERIFIED );
    }
    
    /**
     * The cookie is a listener. The owning helper activates the root, which marks listings already
     * cached below it unverified, and queues it for a watcher; a URL whose helper chain holds no
     * VirtualFileSystemHelper is ignored.
     */
    private static synchronized void cacheDirectoryTree(URL rootDirURL, Object cookie)
    {
        if (ENABLED)
        {
            if (VERBOSE_ENTRY)
                Assert.println(VERBOSE_ENTRY_PREFIX + "cacheDirectoryTree() entry url = " + rootDirURL.toString());
            
            VirtualFileSystemHelper vfsHelper = findVFSHelper(rootDirURL);
            if (vfsHelper != null)
            {
                vfsHelper.activateDirectory(rootDirURL, cookie);
                vfsHelper.addToDirectoryTracking(rootDirURL);
            }
        }        
    }
    
    /**
     * Drops this cookie for the root; once its last cookie is gone the root is no longer active,
     * and resyncDirectoryTracking destroys the watchers for URLs that are not active roots. Cached
     * listings below it stay in the map.
     */
    private static synchronized void uncacheDirectoryTree(URL rootDirURL, Object cookie)
    {
        if (ENABLED)
        {
            if (VERBOSE_ENTRY)
                Assert.println(VERBOSE_ENTRY_PREFIX + "uncacheDirectoryTree() entry url = " + rootDirURL.toString());
            
            VirtualFileSystemHelper vfsHelper = findVFSHelper(rootDirURL);
            if (vfsHelper != null)
            {
                vfsHelper.deactivateDirectory(rootDirURL, cookie);
                vfsHelper.resyncDirectoryTracking();
            }
        }        
    }
    
    /**
     * Shared body of invalidateDirectory and invalidateDirectoryTree; it is not synchronized
     * itself and runs under the class lock that both callers hold.
     */
    private static void invalidateDirectoryImpl(URL dirURL, boolean recurse)
    {
        if (ENABLED)
        {
            if (VERBOSE_ENTRY)
                Assert.println(VERBOSE_ENTRY_PREFIX + "cacheDirectoryTree() entry recurse = " + recurse + " url = " + dirURL.toString());
            
            VirtualFileSystemHelper vfsHelper = findVFSHelper(dirURL);
            if (vfsHelper != null)
                vfsHelper.invalidateDirEntry(dirURL, recurse);
        }        
    }
    
    /**
     * Reads the runtime switch under ENABLED_LOCK, so a value set by enableVFS or shutdownVFS on
     * another thread is seen here.
     */
    private static boolean isEnabled()
    {
        boolean result;
        
        synchronized (ENABLED_LOCK)
        {
            result = _enabled;
        }
        
        return result;
    }
    
    /**
     * True only when native watching was requested and NativeHandler.isLoaded() is true; otherwise
     * updateDirectoryTracking returns early and queued URLs stay queued.
     */
    private static boolean isWatcherEnabled()
    {
        boolean result;
        
        synchronized (ENABLED_LOCK)
        {
            result = _watcherEnabled && NativeHandler.isLoaded();
        }
        
        return result;
    }

    /**
     * Takes the same class lock as enableNativeWatching and shutdownVFS, so the list cannot change
     * while they iterate over it.
     */
    private static synchronized void registerVFS(VirtualFileSystemHelper vfsHelper)
    {
        if (VERBOSE_ENTRY)
            Assert.println(VERBOSE_ENTRY_PREFIX + "registerVFS() helper = " + vfsHelper._helper.getClass().getName());
        
        vfsList.add(vfsHelper);
    }
    
    /**
     * Watchers at and below url are destroyed before the wrapped delete runs, and the finally
     * block requests watchers for every disabled URL again even if the delete threw; a URL whose
     * watcher cannot be created then moves to _failedURLSet. For a URL not in directory form the
     * first step does nothing.
     */
    public void delete(
        URL url)
    throws IOException
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "delete() entry url = " + url.toString() );
        
        if (isEnabled())
            disableDirectoryTrackingFor(url , true);
        try
        {
            _helper.delete(url);
            
            if (isEnabled())
            {
                // Runs only after a successful delete: it drops cached listings at and below url
                // and marks the parent and grandparent dirty, so they are listed again without the
                // removed item.
                removeCachedDirEntry(url);
                markParentDirty(url);
            }
        }
        finally
        {
            if (isEnabled())
                updateDirectoryTracking();
        }
    }
    
    /**
     * Answers from the parent directory's cached listing when that listing can decide.
     * FILE_NON_EXISTENT, compared by identity, means absent, and any other FileInfo means present;
     * null means the cache cannot tell, so the wrapped helper is asked.
     */
    public boolean exists(
        URL url)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "exists() entry url = " + url.toString() );
         
        if (isEnabled())
        {
            FileInfo info = findCachedFileInfo(url);
            if (info != null)
            {
                if (info == FILE_NON_EXISTENT)
                    return false;
                else
                    return true;
            }
        }

        return _helper.exists(url);
    }
    
    /**
     * Uses the same lookup as exists; a cached absence gives -1, and otherwise the length recorded
     * when the parent was listed is returned.
     */
    public long getLength(
        URL url)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "getLength() entry url = " + url.toString() );
        
        if (isEnabled())
        {
            FileInfo info = findCachedFileInfo(url);
            if (info != null)
            {
                if (info == FILE_NON_EXISTENT)
                    return -1;
                else
                    return info.length();
            }
        }

        return _helper.getLength(url);
    }
    
    /**
     * A cached absence gives false; otherwise the directory flag comes from the FileInfo in the
     * parent's listing, which was rebuilt from attribute bit 1.
     */
    public boolean isDirectory(
        URL url)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "isDirectory() entry url = " + url.toString() );
        
        if (isEnabled())
        {
            FileInfo info = findCachedFileInfo(url);
            if (info != null)
            {
                if (info == FILE_NON_EXISTENT)
                    return false;
                else
                    return info.isDirectory();
            }
        }
        
        return _helper.isDirectory(url);
    }
    
    /**
     * As in isDirectory, a cached absence gives false and the hidden flag comes from attribute bit
     * 4 of the cached FileInfo.
     */
    public boolean isHidden(
        URL url)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "isHidden() entry url = " + url.toString() );
        
        if (isEnabled())
        {
            FileInfo info = findCachedFileInfo(url);
            if (info != null)
            {
                if (info == FILE_NON_EXISTENT)
                    return false;
                else
                    return info.isHidden();
            }
        }
        
        return _helper.isHidden(url);
    }
    
    /**
     * The file flag comes from attribute bit 2 of the cached FileInfo; a cached absence gives
     * false.
     */
    public boolean isRegularFile(
        URL url)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "isRegularFile() entry url = " + url.toString() );
        
        if (isEnabled())
        {
            FileInfo info = findCachedFileInfo(url);
            if (info != null)
            {
                if (info == FILE_NON_EXISTENT)
                    return false;
                else
                    return info.isFile();
            }
        }
        
        return _helper.isRegularFile(url);
    }
    
    /**
     * A cached absence gives -1, as in getLength; otherwise the time stored with the FileInfo in
     * the parent's listing is returned.
     */
    public long lastModified(
        URL url)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "lastModified() entry url = " + url.toString() );
        
        if (isEnabled())
        {
            FileInfo info = findCachedFileInfo(url);
            if (info != null)
            {
                if (info == FILE_NON_EXISTENT)
                    return -1;
                else
                    return info.lastModified();
            }            
        }

        return _helper.lastModified(url);
    }
    
    public URL[] list(
        URL dirURL)
    {
        return list(dirURL, null);
    }
    
    /**
     * With caching on, the listing comes from findOrFetchDirEntry, which may call the wrapped
     * helper's ls and cache the result; null means the directory is missing or could not be
     * listed. URLs are copied under the entry's monitor so that a concurrent flag change does not
     * interleave, and the filter then runs outside the lock.
     */
    public URL[] list(
        URL dirURL,
        URLFilter filter)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "list() entry url = " + dirURL.toString() );
        
        if (isEnabled())
        {
            DirEntry entry = findOrFetchDirEntry(dirURL);
            if (entry == null || isDirEntryNonExistent(entry))
                return null;

            List<URL> urlList;
            
            synchronized (entry)
            {
                int totalSize = entry._files.length;
                
                urlList = new ArrayList<URL>(totalSize);
                
                for (int i=0; i < totalSize; i++)
                    urlList.add(entry._files[i].getURL());
            } // synchronized

            if (filter != null)
            {
                Iterator<URL> iterator = urlList.iterator();
                while(iterator.hasNext())
                {
                    URL url = iterator.next();
                    if (!filter.accept(url))
                        iterator.remove();
                }
            }
                        
            return urlList.toArray(new URL[urlList.size()]);
        }
        else // no vfs
        {
            return _helper.list(dirURL, filter);
        }
    }
    
    public FileInfo[] ls(
        URL dirURL)
    {
        return ls(dirURL, null);
    }
    
    /**
     * Works like list, but returns the cached FileInfo objects themselves and skips null slots;
     * each object rebuilds its URL from the entry's directory URL on every getURL call.
     */
    public FileInfo[] ls(
        URL dirURL,
        URLFilter filter)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "ls() entry url = " + dirURL.toString() );
        
        if (isEnabled())
        {
            DirEntry entry = findOrFetchDirEntry(dirURL);
            if (entry == null || isDirEntryNonExistent(entry))
                return null;

            List<FileInfo> infoList;
            
            synchronized (entry)
            {
                int totalSize = entry._files.length;
                
                infoList = new ArrayList<FileInfo>(totalSize);
                
                for (int i = 0; i < totalSize; i++)
                {
                    FileInfo info = entry._files[i];
                    if (info != null)
                        infoList.add(info);
                }
            } // synchronized (entry)
            
            if (filter != null)
            {
                Iterator<FileInfo> iterator = infoList.iterator();
                while (iterator.hasNext())
                {
                    FileInfo info = iterator.next();
                    if (!filter.accept(info.getURL()))
                        iterator.remove();
                }
            }
            
            return infoList.toArray(new FileInfo[infoList.size()]);
        }
        else // no vfs
        {
            return _helper.ls(dirURL, filter);
        }
    }
    
    /**
     * Both overloads forward to ls, which already consults the cache, so they add no step of their
     * own.
     */
    public FileInfo[] lsCached(URL url)
    {
        return ls(url);
    }
    
    public FileInfo[] lsCached(URL url, URLFilter f)
    {
        return ls(url, f);
    }    
        
    /**
     * A marker cached while the new directory was missing is dropped, and its parent and
     * grandparent are marked dirty, so the next listing of either is refetched.
     */
    public boolean mkdir(
        URL url)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "mkdir() entry url = " + url.toString() );
        
        boolean success = _helper.mkdir(url);
        if (isEnabled() && success)
        {
            removeCachedDirEntry(url);
            markParentDirty(url);
            updateDirectoryTracking();
        }
        
        return success;
    }
    
    /**
     * Several levels may be created at once and none of them is cached yet, so the nearest cached
     * ancestor and its parent are marked dirty instead of the direct parent.
     */
    public boolean mkdirs(
        URL url)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "mkdirs() entry url = " + url.toString() );
        
        boolean success = _helper.mkdirs(url);
        if (isEnabled() && success)
        {
            markClosestParentDirty(url);
            updateDirectoryTracking();
        }
        
        return success;
    }
    
    /**
     * Passed through with no cache update; the new file appears in a cached listing only after its
     * directory is marked dirty, for example by a watcher event.
     */
    public URL createTempFile(
        String prefix,
        String suffix,
        URL directory)
    throws IOException
    {
        return _helper.createTempFile(prefix, suffix, directory);
    }
    
    /**
     * The listing is marked dirty as soon as the stream opens, because the file may be new or may
     * change size; this method does not touch the cache again when the stream is closed.
     */
    public OutputStream openOutputStream(
        URL url)
    throws IOException
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "openOutputStream() entry url = " + url.toString() );
        
        OutputStream os = _helper.openOutputStream(url);
        if (isEnabled() && os != null)
        {
            markClosestParentDirty(url);
        }
        
        return os;
    }
    
    /**
     * Handles watchers as delete does: tracking at and below oldURL is torn down first and
     * requested again in finally. After a successful rename the old subtree is dropped and its
     * parent and grandparent are marked dirty. The nearest cached ancestor of newURL is also
     * marked dirty, since newURL may sit in a directory that is not cached.
     */
    public void rename(
        URL oldURL,
        URL newURL)
    throws IOException
    {
        if (VERBOSE_HELPER)
        {
            Assert.println(VERBOSE_HELPER_PREFIX + "renameTo() old url = " + oldURL.toString());
            Assert.println(VERBOSE_HELPER_PREFIX + "renameTo() new url = " + newURL.toString());
        }
        
        if (isEnabled())
            disableDirectoryTrackingFor(oldURL , true);
        try
        {
            _helper.rename(oldURL, newURL);

            if (isEnabled())
            {
                removeCachedDirEntry(oldURL);
                markParentDirty(oldURL);
                markClosestParentDirty(newURL);
            }
        }
        finally
        {
            if (isEnabled())
                updateDirectoryTracking();
        }
    }
    
    /**
     * The changed time lives in the FileInfo held by the parent's cached listing, so on success
     * the parent and grandparent are marked dirty rather than any entry for url itself.
     */
    public boolean setLastModified(
        URL url,
        long time)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "setLastModified() url = " + url.toString() );
        
        boolean success = _helper.setLastModified(url, time);
        if (isEnabled() && success)
            markParentDirty(url);
        return success;
    }
    
    /**
     * As in setLastModified, success marks the parent and grandparent listings dirty so that their
     * FileInfo objects are fetched again.
     */
    public boolean setReadOnly(
        URL url,
        boolean flag)
    {
        if (VERBOSE_HELPER)
            Assert.println(VERBOSE_HELPER_PREFIX + "setReadOnly() url = " + url.toString() );
        
        boolean success = _helper.setReadOnly(url, flag);
        if (isEnabled() && success)
            markParentDirty(url);
        return success;
    }
    
    /**
     * The listener also serves as the activation cookie, so adding one listener twice for a root
     * counts once, and the root stays active until every distinct listener is removed. The cache
     * is activated before the wrapped helper registers the listener.
     */
    public void addURLFileSystemListener(
        URL rootURL,
        URLFileSystemListener listener)
    {
        cacheDirectoryTree(rootURL , listener);
        _helper.addURLFileSystemListener(rootURL, listener);
    }
    
    /**
     * Deactivation runs before the wrapped helper drops the listener; if this was the root's last
     * cookie, watchers for URLs that are no longer active roots are destroyed.
     */
    public void removeURLFileSystemListener(
        URL rootURL,
        URLFileSystemListener listener)
    {
        uncacheDirectoryTree(rootURL , listener);
        _helper.removeURLFileSystemListener(rootURL, listener);
    }

    /**
     * Directories waiting for a watcher; updateDirectoryTracking empties this set whenever
     * watching is allowed.
     */
    private final Collection<URL> _pendingUrlList = new HashSet<URL>();
    /**
     * Roots whose watcher was destroyed; updateDirectoryTracking tries to create their watchers
     * again unless resyncDirectoryTracking removes them first.
     */
    private final Collection<URL> _disableUrlList = new HashSet<URL>();
    /**
     * Live watchers keyed by their root URL; a root appears here at most once.
     */
    private final HashMap<URL,DirectoryWatcher> _urlToWatchMap = new HashMap<URL,DirectoryWatcher>(50);
    /**
     * Roots for which createDirectoryWatcher returned null; findOrFetchDirEntry retries one of
     * them after it lists that directory successfully.
     */
    private final HashSet<URL> _failedURLSet = new HashSet<URL>();
    
    private static final String VERBOSE_HELPER_PREFIX = "VFS/HELPER: ";
    private static final String VERBOSE_WATCHER_PREFIX = "VFS/WATCHER: ";

    /**
     * Queues dirURL and tries at once; if watching is not yet allowed, the URL stays queued until
     * enableNativeWatching or a later update.
     */
    private void addToDirectoryTracking(
        URL dirURL)
    {
        if (VERBOSE_WATCHER)
            Assert.println(VERBOSE_WATCHER_PREFIX + "addToDirectoryTracking() url = " + dirURL.toString() );
        
        synchronized (_pendingUrlList)
        {
            _pendingUrlList.add(dirURL);
        }
        
        updateDirectoryTracking();
    }
    
    /**
     * Tears down tracking for every URL in the pending, disabled, failed and watched collections
     * that is no longer an active root. Locks are taken in the order pending, disabled, watch map,
     * so the nested calls to disableDirectoryTrackingFor and disableDirectoryWatcher re-enter
     * monitors this thread already holds.
     */
    private void resyncDirectoryTracking()
    {
        if (VERBOSE_WATCHER)
            Assert.println(VERBOSE_WATCHER_PREFIX + "resyncDirectoryTracking()");
        
        URL activeURLs[] = getActiveDirectories();
        
        synchronized (_pendingUrlList)
        {
            synchronized (_disableUrlList)
            {
                synchronized (_urlToWatchMap)
                {
                    List<URL> activeList = new ArrayList<URL>(Arrays.asList(activeURLs));

                    Collection<URL> inactiveURLs = new HashSet<URL>();
                    
                    inactiveURLs.addAll(_pendingUrlList);
                    inactiveURLs.addAll(_disableUrlList);
                    inactiveURLs.addAll(_failedURLSet);
                    inactiveURLs.addAll(_urlToWatchMap.keySet());
                                        
                    // Example: tracked URLs {/a/, /b/} with active roots {/a/} leave {/b/} to tear
                    // down.
                    inactiveURLs.removeAll(activeList);
                    
                    for (Iterator<URL> i = inactiveURLs.iterator(); i.hasNext(); )
                    {
                        URL url = i.next();
                        
                        if (VERBOSE_WATCHER)
                            Assert.println(VERBOSE_WATCHER_PREFIX + "resyncDirectoryTracking() removing = " + url.toString());
                        
                        disableDirectoryTrackingFor(url , false);
                    }
                    
                    // These removals must follow the loop: disableDirectoryWatcher has just added
                    // each destroyed root to _disableUrlList, and if it stayed there the next
                    // updateDirectoryTracking would create the watcher again.
                    _pendingUrlList.removeAll(inactiveURLs);
                    _disableUrlList.removeAll(inactiveURLs);
                    _failedURLSet.removeAll(inactiveURLs);
                }
            }
        }
    }
    
    /**
     * Returns early unless native watching is on and this helper serves the file protocol. _isFile
     * is set only in loadDirData, so nothing is watched before the first cache load, and URLs stay
     * queued until that load ends with a call back here.
     */
    private void updateDirectoryTracking()
    {
        if (VERBOSE_WATCHER)
            Assert.println(VERBOSE_WATCHER_PREFIX + "updateDirectoryTracking() entry");
        
        if (! isWatcherEnabled())
        {
            return;
        }
        
        if (! isFileProtocol())
        {
            return;
        }
        
        if (VERBOSE_WATCHER)
            Assert.println(VERBOSE_WATCHER_PREFIX + "updateDirectoryTracking() enable pending");
        
        // Pending roots are handled first, then roots that were disabled earlier get their
        // watchers back.
        enableDirectoryTrackingFor(_pendingUrlList);
        
        if (VERBOSE_WATCHER)
            Assert.println(VERBOSE_WATCHER_PREFIX + "updateDirectoryTracking() re-enable disabled");
        
        enableDirectoryTrackingFor(_disableUrlList);
    }    
    
    /**
     * Every URL leaves the collection whether or not its watcher was created; failures are kept in
     * _failedURLSet instead. The empty check only skips the loop and the clear.
     */
    private void enableDirectoryTrackingFor(
        Collection<URL> urlList)
    {
        if (VERBOSE_WATCHER)
            Assert.println(VERBOSE_WATCHER_PREFIX + "enableDirectoryTrackingFor(), list count = " + urlList.size());
        
        synchronized (urlList)
        {
            if (urlList.isEmpty())
                return;
            
            for (Iterator<URL> i = urlList.iterator(); i.hasNext(); )
            {
                URL url = i.next();

                enableDirectoryTrackingFor(url);
            }
            // Clearing inside the same lock means a URL added by another thread waits for the lock
            // and is not dropped unprocessed.
            urlList.clear();
        }
    }

    private void enableDirectoryTrackingFor(
        URL dirURL)
    {
        // A root that already has a watcher is skipped, and any failed mark on it is cleared
        // because a watcher does exist.
        if (_urlToWatchMap.containsKey(dirURL))
        {
            if (VERBOSE_WATCHER)
                Assert.println(VERBOSE_WATCHER_PREFIX + "enableDirectoryTrackingFor(), skipping existing = " + dirURL.toString());

            synchronized (_failedURLSet)
            {
                _failedURLSet.remove(dirURL);
            }
            return;
        }
        
        // Every watcher reports to this helper's single DWListener, so its events update this
        // helper's cache.
        DirectoryWatcher dirWatch = DirectoryWatcher.createDirectoryWatcher(dirURL, _listener);
        
        if (dirWatch != null)
        {
            if (VERBOSE_WATCHER)
                Assert.println(VERBOSE_WATCHER_PREFIX + "enableDirectoryTrackingFor(), watch created = " + dirURL.toString());
            
            synchronized(_urlToWatchMap)
            {
                _urlToWatchMap.put(dirURL, dirWatch);
            }

            synchronized (_failedURLSet)
            {
                _failedURLSet.remove(dirURL);
            }
        }
        else
        {
            if (VERBOSE_WATCHER)
                Assert.println(VERBOSE_WATCHER_PREFIX + "enableDirectoryTrackingFor(), failed creation = " + dirURL.toString());
            
            synchronized (_failedURLSet)
            {
                _failedURLSet.add(dirURL);
            }
        }
    }
    
    /**
     * Only URLs in directory form are handled. With subtree set, every watcher whose root lies
     * below dirURL is destroyed as well, with the disabled list locked before the watch map, in the
     * order that resyncDirectoryTracking and updateDirectoryTracking use.
     */
    private void disableDirectoryTrackingFor(
        URL dirURL,
        boolean subtree)
    {
        // do not run for non-directory paths !
        if (!URLFileSystem.isDirectoryPath(dirURL))
            return;
        
        DirectoryWatcher dirWatch;
        int disabledCount = 0;

        if (VERBOSE_WATCHER)
            Assert.println(VERBOSE_WATCHER_PREFIX + "disableDirectoryTrackingFor() url = " + dirURL.toString());

        // The exact root is removed first under the map lock alone; the subtree pass below then
        // handles every watcher rooted beneath it.
        synchronized (_urlToWatchMap)
        {
            dirWatch = _urlToWatchMap.remove(dirURL);
        }

        if ( dirWatch != null )
        {
            disableDirectoryWatcher(dirWatch);
            disabledCount++;
        }
        
        if (subtree)
        {
            synchronized (_disableUrlList)
            {
                synchronized (_urlToWatchMap)
                {
                    // Keys are removed through the iterator, the only way to drop them during this
                    // loop; each destroyed watcher's root is added to _disableUrlList by
                    // disableDirectoryWatcher.
                    for (Iterator<URL> i = _urlToWatchMap.keySet().iterator(); i.hasNext(); )
                    {
                        URL checkURL = i.next();

                        if (URLFileSystem.isBaseURLFor(dirURL, checkURL)) 
                        {
                            dirWatch = _urlToWatchMap.get(checkURL);

                            i.remove();

                            disableDirectoryWatcher(dirWatch);

                            disabledCount++;
                        }
                    }
                }
            }
        }
        
        // disabledCount only feeds this trace message.
        if (VERBOSE_WATCHER && disabledCount == 0)
            Assert.println(VERBOSE_WATCHER_PREFIX + "disableDirectoryTrackingFor() no watch for = " + dirURL.toString());        
    }
    
    /**
     * The root goes on _disableUrlList so that updateDirectoryTracking can create its watcher
     * again; a caller that wants it gone for good, such as resyncDirectoryTracking, removes it
     * from that list afterwards.
     */
    private void disableDirectoryWatcher(
        DirectoryWatcher dirWatch)
    {
        URL dirURL = dirWatch.getRootURL();
        
        if (VERBOSE_WATCHER)
            Assert.println(VERBOSE_WATCHER_PREFIX + "disableDirectoryTrackingFor() disabled url = " + dirURL.toString());
            
        DirectoryWatcher.destroyDirectoryWatcher(dirWatch);
        
        synchronized (_disableUrlList)
        {
            _disableUrlList.add(dirURL);
        }
    }

    /**
     * One listener per helper, shared by every watcher this helper creates.
     */
    private DWListener _listener = new DWListener();

    /**
     * Turns watcher events into cache updates: the event's file name, relative to the watch root,
     * becomes a URL, and from it cached listings are dropped or marked dirty. Event types not
     * handled in the switch are ignored.
     */
    private class DWListener implements DirectoryWatcher.DirectoryListener
    {
        public void directoryUpdate(
            DirectoryWatcher.DirectoryEvent event)
        {
            int type = event.getEventType();
            URL rootURL = event.getRootURL();

            switch(type)
            {
            case 1:
                String file = event.getFileName();
                // Backslashes become forward slashes so URLFactory.newURL resolves the name as a
                // relative path under rootURL; for example sub\a.txt becomes sub/a.txt.
                file = file.replace('\\','/');
                URL addURL = URLFactory.newURL(rootURL, file);
                
                if (VERBOSE_LISTENER)
                    Assert.println(VERBOSE_LISTENER_PREFIX + "directoryUpdate() add/modified url = " + addURL.toString());

                // Any cached listing at or below the URL is dropped, which also clears a
                // nonexistent marker stored for a directory that now exists.
                removeCachedDirEntry(addURL);
                markParentDirty(addURL);
                break;
                
            case 2:
                file = event.getFileName();
                file = file.replace('\\','/');
                URL delURL = URLFactory.newURL(rootURL, file);
                
                if (VERBOSE_LISTENER)
                    Assert.println(VERBOSE_LISTENER_PREFIX + "directoryUpdate() removed url = " + delURL.toString());

                removeCachedDirEntry(delURL);
                markParentDirty(delURL);
                break;
                
            case 3:
                file = event.getFileName();
                file = file.replace('\\','/');
                URL modURL = URLFactory.newURL(rootURL, file);
                
                if (VERBOSE_LISTENER)
                    Assert.println(VERBOSE_LISTENER_PREFIX + "directoryUpdate() add/modified url = " + modURL.toString());

                // This event type only marks the parent and grandparent dirty; no cached listing
                // for the URL itself is removed.
                markParentDirty(modURL);
                break;
                
            case 4:
                // Only the old name is used: its subtree is dropped and its parents marked dirty,
                // and no step here uses a new name.
                file = event.getOldFileName();
                file = file.replace('\\','/');
                URL oldURL = URLFactory.newURL(rootURL, file);
                
                if (VERBOSE_LISTENER)
                    Assert.println(VERBOSE_LISTENER_PREFIX + "directoryUpdate() renamed old url = " + oldURL.toString());
                
                removeCachedDirEntry(oldURL);
                markParentDirty(oldURL);
                break;
            }
        }
        
        /**
         * A cancelled watch is removed from the map and, through disableDirectoryWatcher, queued
         * on _disableUrlList, so the next updateDirectoryTracking tries to watch it again. Only
         * the exact root is affected, and only if it is in directory form.
         */
        public void watchCancelled(
            DirectoryWatcher.DirectoryEvent event)
        {
            URL rootURL = event.getRootURL();
            
            if (VERBOSE_LISTENER)
                Assert.println(VERBOSE_LISTENER_PREFIX + "watchCancelled()  url = " + rootURL.toString());
            
            disableDirectoryTrackingFor(rootURL, false);
        }  
    }
    
    private static final String VERBOSE_LISTENER_PREFIX = "VFS/LISTENER: ";
    
    /**
     * Set once the persisted record has been read or skipped; ensureDataLoaded checks it once
     * without the map monitor and again inside it.
     */
    private boolean _loaded = false;

    /**
     * NameSpace key prefix; getNameSpaceKey appends the innermost helper's class name to it.
     */
    private static final String NS_KEY_PREFIX = "$VFSData$";
    /**
     * Record name that holds the serialized DirEntry array within that NameSpace.
     */
    private static final String DATA_KEY = "VFSData";
    private static final String VERBOSE_PERSIST_PREFIX = "VFS/PERSIST: ";

    /**
     * Starts from _helper and unwraps every decorator below it, so the key depends only on the
     * innermost helper's class, and stacks over the same innermost class share one record.
     * Example: innermost class pkg.InnerHelper gives the key $VFSData$pkg.InnerHelper.
     */
    protected String getNameSpaceKey()
    {
        URLFileSystemHelper helper = _helper;
        
        while (helper instanceof URLFileSystemHelperDecorator)
            helper = ((URLFileSystemHelperDecorator)helper).getHelper();
        
        return NS_KEY_PREFIX + helper.getClass().getName();
    }
    
    /**
     * Null when no NameSpace exists for the key; load and save then skip persistence.
     */
    private NameSpace getNameSpace()
    {
        String keyName = getNameSpaceKey();

        if (VERBOSE_PERSIST)
            Assert.println(VERBOSE_PERSIST_PREFIX + "getNameSpace() key = " + keyName);

        NameSpace namespace =
            NameSpace.getNameSpace( keyName );

        if ( namespace == null && VERBOSE_PERSIST )
        {
            Assert.println(VERBOSE_PERSIST_PREFIX + "getNameSpace() no data for key = " + keyName);
        }

        return namespace;
    }

    /**
     * Loads at most once and only while caching is enabled; while it is disabled, cache access
     * goes to the empty map, and the load is tried again on the next access.
     */
    private void ensureDataLoaded()
    {
        if (!_loaded && isEnabled())
        {
            synchronized(_urlToDirEntryMap)
            {
                if (!_loaded)
                    loadDirData();
            }
        }
    }
    
    /**
     * The protocol check comes first because both the reading and the writing codec follow
     * isFileProtocol. The map is cleared before loading, so after the load it holds only persisted
     * entries.
     */
    private void loadDirData()
    {
        if (VERBOSE_PERSIST)
            Assert.println(VERBOSE_PERSIST_PREFIX + "loadDirData() entry");
        
        synchronized(_urlToDirEntryMap)
        {
            if (!_loaded)
            {
                checkIfIsFileProtocol();

                if (VERBOSE_PERSIST)
                    Assert.println(VERBOSE_PERSIST_PREFIX + "loadDirData() isfile = " + isFileProtocol() + " helper = " + _helper.getClass().getName());
                
                _urlToDirEntryMap.clear();

                if (!SKIP_PERSISTENCE)
                {
                    NameSpace namespace = getNameSpace();
                    if (namespace != null)
                    {
                        try
                        {
                            long startTime = System.currentTimeMillis();

                            byte[] data = namespace.getRecord(DATA_KEY);

                            long endTime = System.currentTimeMillis();

                            if (data != null)
                            {
                                if (VERBOSE_PERSIST)
                                {
                                    Assert.printTiming( 
                                               endTime - startTime,
                                               VERBOSE_PERSIST_PREFIX + "loadDirData() bytes read = " + data.length,
                                               null                               
                                    );
                                }
                            
                                startTime = System.currentTimeMillis();
                            
                                Object[] entries = (Object[])( (isFileProtocol()) ? 
                                    FP_DIR_ENTRY_ARRAY_FACTORY.assemble(data) : DIR_ENTRY_ARRAY_FACTORY.assemble(data)
                                );
                                
                                int count = (entries != null) ? entries.length : 0; 
                            
                                for (int i=0; i<count; i++)
                                {
                                    DirEntry entry = (DirEntry)entries[i];
                                    if (entry != null)
                                    {
                                        URL url = entry._dirURL;
                                        // Every loaded entry gets the unverified bit, so
                                        // isDirEntryValid rejects it and it is refetched on first
                                        // use unless USE_UNVERIFIED is on; its dirty and
                                        // nonexistent bits stay as saved.
                                        entry._flags |= DirEntry.FLAGS_UNVERIFIED;
                                    
                                        _urlToDirEntryMap.put(url, entry);
                                    }
                                }
                                
                                endTime = System.currentTimeMillis();
                            
                                if (VERBOSE_PERSIST)
                                {
                                    Assert.printTiming( 
                                                       endTime - startTime,
                                                       VERBOSE_PERSIST_PREFIX + "loadDirData() entries loaded = " + count,
                                                       null                               
                                    );
                                }
                            }
                            else
                            {
                                if (VERBOSE_PERSIST)
                                    Assert.println(VERBOSE_PERSIST_PREFIX + "loadDirData() no data found");
                            }
                        }
                        catch (AssemblyException e)
                        {
                            // fail somewhat gracefully
                            Assert.println("Warning: Cannot load VFS data");
                            // The assembly failed before any entry was put, so the map stays
                            // empty; the unreadable record is then deleted and flushed so that the
                            // next run does not fail on it again.
                            Assert.printStackTrace(e);
                            
                            namespace.delRecord(DATA_KEY);
                            namespace.flush();
                        }
                    }
                }
                
                // Set even when nothing was read or the record failed, so the load is not retried;
                // watchers are requested now that _isFile is known.
                _loaded = true;
                updateDirectoryTracking();
            }
        }
    }
    
    /**
     * Writes the whole map, including dirty and marker entries, with their flags. Only
     * AssemblyException is caught. This is called from shutdownVFS after _enabled is cleared, and
     * it does not check isEnabled. A helper that never loaded its record keeps it as it is.
     */
    private void saveDirData()
    {
        if (VERBOSE_PERSIST)
            Assert.println(VERBOSE_PERSIST_PREFIX + "saveDirData() entry");
        
        synchronized(_urlToDirEntryMap)
        {
            if (VERBOSE_PERSIST)
                Assert.println(VERBOSE_PERSIST_PREFIX + "saveDirData() isfile = " + isFileProtocol() + " helper = " + _helper.getClass().getName());
            
            if (!SKIP_PERSISTENCE && _loaded)
            {
                try
                {
                    NameSpace namespace = getNameSpace();
                
                    if (namespace != null)
                    {
                        long startTime = System.currentTimeMillis();
                
                        // values().toArray takes a snapshot while this thread holds the map
                        // monitor, and the codec chosen matches the one loadDirData reads with,
                        // since both follow isFileProtocol.
                        Object[] entries = _urlToDirEntryMap.values().toArray();
                        byte[] data = 
                            (isFileProtocol()) ? FP_DIR_ENTRY_ARRAY_FACTORY.disassemble(entries) : DIR_ENTRY_ARRAY_FACTORY.disassemble(entries);
                
                        long endTime = System.currentTimeMillis();
                
                        if (VERBOSE_PERSIST)
                        {
                            Assert.printTiming( 
                                               endTime - startTime,
                                               VERBOSE_PERSIST_PREFIX + "saveDirData() entries saved = " + entries.length,
                                               null                               
                            );
                        }
                
                        startTime = System.currentTimeMillis();
                
                        namespace.putRecord(DATA_KEY, data);
                        namespace.flush();
                
                        endTime = System.currentTimeMillis();
                
                        if (VERBOSE_PERSIST)
                        {
                            Assert.printTiming( 
                                               endTime - startTime,
                                               VERBOSE_PERSIST_PREFIX + "saveDirData() bytes written = " + data.length,
                                               null                               
                            );
                        }
                    }
                }
                catch (AssemblyException e)
                {
                    // fail gracefully
                    Assert.println("Warning: Cannot save VFS data");
                    Assert.printStackTrace(e);
                }
            }
        }
    }
    
    /**
     * True only for the helper that the file-protocol helper chain resolves to; it selects the
     * path-based codec, prefix matching in processChildrenCacheImpl and the case-insensitive
     * checks.
     */
    private boolean _isFile = false;
    private static final String VERBOSE_CACHE_PREFIX = "VFS/CACHE: ";
    /**
     * Shared marker that findCachedDirEntry returns for a directory known not to exist; it is
     * compared by identity and never put in the map, and its fields are filled in the static block
     * further down.
     */
    private static final DirEntry DIR_NON_EXISTENT = new DirEntry(); 
    /**
     * Marker that findCachedFileInfo returns for a file known to be absent; callers compare it by
     * identity.
     */
    private static final FileInfo FILE_NON_EXISTENT;

    private boolean isFileProtocol()
    {
        return _isFile;
    }
    
    /**
     * Looks up the helper registered for the file protocol and checks whether its decorator chain
     * leads to this instance; a helper for any other protocol keeps _isFile false.
     */
    private void checkIfIsFileProtocol()
    {
        URLFileSystemHelper fileHelper = 
            URLFileSystem.findHelper( "file" );
        VirtualFileSystemHelper vfsHelper = 
            findVFSHelper( fileHelper );

        if ( vfsHelper == this )
            _isFile = true;
        
        if (VERBOSE_PERSIST)
            Assert.println(VERBOSE_PERSIST_PREFIX + "checkIfIsFileProtocol() check = " + _isFile);
    }
    
    /**
     * Resolves the helper for the URL's protocol, then searches its decorator chain.
     */
    private static VirtualFileSystemHelper findVFSHelper(URL urlValue)
    {
        URLFileSystemHelper helper = URLFileSystem.findHelper(urlValue);
        return findVFSHelper(helper);
    }
    
    /**
     * Walks the decorator chain until it meets a VirtualFileSystemHelper and returns null if the
     * chain ends first; the static entry points then do nothing for that URL.
     */
    private static VirtualFileSystemHelper findVFSHelper(URLFileSystemHelper helper)
    {
        while (! (helper instanceof VirtualFileSystemHelper) )
        {
            if (! (helper instanceof URLFileSystemHelperDecorator))
                return null;
            
            helper = ((URLFileSystemHelperDecorator)helper).getHelper();
        }
        
        return (VirtualFileSystemHelper)helper;
    }
    
    /**
     * Only a cached listing is marked; an uncached directory needs no mark, since its next lookup
     * fetches it anyway.
     */
    private void markDirDirty(URL dirURL)
    {
        if (dirURL != null)
        {
            DirEntry dirEntry = lookupCacheImpl(dirURL);
            if (dirEntry != null)
                markDirEntryDirty(dirEntry);
        }        
    }
    
    // make parent and grandparent dirty
    private void markParentDirty(URL url)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "markParentDirty() entry url = " + url.toString());

        // Example: url /a/b/c.txt marks the listings of /a/b/ and /a/ dirty. The grandparent is
        // included because its listing holds the FileInfo of the parent directory, whose recorded
        // time and size may change with its contents.
        URL dirURL = getParent(url);
        if (dirURL != null)
        {
            markDirDirty(dirURL);
            
            URL parentURL = getParent(dirURL);
            if (parentURL != null)
            {
                 markDirDirty(parentURL);
            }
        }
    }
    
    // walk up hierarchy and mark the closest parent directory as dirty so that
    // it will refresh (and search for new uncached dirs).
    private void markClosestParentDirty(URL url)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "markClosestParentDirty() entry url = " + url.toString());
        
        // The walk starts at url itself, so a cached url is marked before any ancestor. Example:
        // with only /a/ cached and url /a/b/c/, the lookups for /a/b/c/ and /a/b/ miss, and /a/ is
        // marked dirty along with its parent.
        URL currentURL = url;
        synchronized(_urlToDirEntryMap)
        {
            while ( currentURL != null )
            {
                DirEntry dirEntry = lookupCacheImpl(currentURL);
                if (dirEntry != null)
                {
                    markDirEntryDirty(dirEntry);
                            
                    URL parentURL = getParent(currentURL);
                    if (parentURL != null)
                        markDirDirty(parentURL);
                            
                    break;
                }
                
                currentURL = getParent(currentURL);
            }            
        }
    }

    /**
     * Entries are only flagged dirty, never removed, so their listings remain until the next
     * lookup replaces them.
     */
    private void invalidateDirEntry(
        URL dirURL,
        boolean recurse)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "invalidateDirEntry() recurse = " + recurse + " dirURL = " + dirURL.toString());
        
        synchronized (_urlToDirEntryMap)
        {
            if (!recurse)
            {
                DirEntry entry = lookupCacheImpl(dirURL);
                if (entry != null)
                    markDirEntryDirty(entry);
            }
            else
            {
                processChildrenCacheImpl(dirURL, PROCESS_INVALIDATE);
            }            
        }        
    }
    
    /**
     * Answers from the listing of url's parent. It returns the FileInfo whose URL equals url, or
     * FILE_NON_EXISTENT when the parent is known missing. With CHECK_EXISTENCE on the file
     * protocol it also returns FILE_NON_EXISTENT when no listed path matches even ignoring case.
     * Otherwise it returns null, meaning the cache cannot decide.
     */
    private FileInfo findCachedFileInfo(
        URL url)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "findCachedFileInfo() url = " + url.toString());

        URL dirURL = getParent(url);
        if (dirURL != null)
        {
            // findCachedDirEntry returns null for a parent that is stale, uncached or under no
            // active root, and those cases fall through to the wrapped helper.
            DirEntry dirEntry = findCachedDirEntry(dirURL);
            if (dirEntry != null)
            {
                if ( isDirEntryNonExistent(dirEntry) )
                    return FILE_NON_EXISTENT;
                
                synchronized (dirEntry)
                {
                    FileInfo[] files = dirEntry._files;
                    int totalSize = files.length;
                    
                    for (int i=0; i < totalSize; i++)
                    {
                        if (url.equals(files[i].getURL()))
                        {
                            if (VERBOSE_CACHE)
                                Assert.println(VERBOSE_CACHE_PREFIX + "findCachedFileInfo() found url = " + url.toString());
                            
                            return files[i];
                        }
                    }
                                
                    // Example: the listing of /p/ holds /p/Foo.java and the query is /p/foo.java;
                    // the exact pass misses, this pass finds a case-insensitive match, and null
                    // sends the query to the wrapped helper.
                    if (CHECK_EXISTENCE && isFileProtocol())
                    {
                        // File system may be case-insensitive:
                        // a match differing only in case is left to the
                        // file system to answer
                        String filePath = url.getPath();
                        boolean possible = false;
                        for (int i=0; i < totalSize; i++)
                        {
                            String targetPath = files[i].getURL().getPath();
                        
                            if (filePath.equalsIgnoreCase(targetPath))
                                possible = true;
                        }

                        if (!possible)
                            return FILE_NON_EXISTENT;
                    }
                } // synchronized
            }
        }
        
        return null;
    }
    
    /**
     * Decides from cached listings alone whether childURL could exist below parentURL, an active
     * root. It climbs from childURL until the first cached ancestor: a valid listing there gives
     * whether the path one level below appears in it, case-insensitively, and a stale one gives
     * true. Every other protocol always gets true.
     */
    private boolean couldExist(
        URL childURL,
        URL parentURL)
    {
        if (isFileProtocol())
        {
            String parentPath = parentURL.getPath();
            int endSize = parentPath.length();
            
            // Example: root /r/, child /r/a/b/, only /r/ cached and valid, and no /r/a/ in it; the
            // first step finds /r/a/ uncached, and the second checks /r/a/ against the listing of
            // /r/ and returns false.
            for(;;)
            {
                String childPath = childURL.getPath();
                // Ends the climb once the path is no longer than the root's, comparing lengths
                // only, and gives true.
                if (childPath.length() <= endSize)
                    return true;
            
                childURL = getParent(childURL);

                DirEntry dirEntry = lookupCacheImpl(childURL);
                if (dirEntry != null)
                {
                    if (isDirEntryValid(dirEntry))
                    {
                        FileInfo fileInfos[] = dirEntry._files;
                        int totalSize = fileInfos.length;

                        for (int i=0; i < totalSize; i++)
                        {
                            FileInfo info = fileInfos[i];                        
                            URL infoURL = info.getURL();

                            if (childPath.equalsIgnoreCase(infoURL.getPath()))
                                return true;
                        }
                    
                        return false;
                    }
                        
                    // A stale ancestor listing is no evidence either way, so the loop ends and
                    // true is returned.
                    break;
                }
            }
        }

        return true;
    }
    
    /**
     * Returns a listing that can be used without calling the wrapped helper. That is null for a
     * directory under no active root, an uncached one or a stale one; DIR_NON_EXISTENT when
     * CHECK_EXISTENCE is on and couldExist rules the directory out; otherwise the valid cached
     * entry, which may itself be a stored nonexistent marker.
     */
    private DirEntry findCachedDirEntry(
        URL dirURL)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "findCachedDirEntry() entry url = " + dirURL.toString() );

        // initial test to minimize querying FS for irrelevant entries
        URL activeRoot = getActiveRoot(dirURL);
        if ( activeRoot == null )
            return null;

        DirEntry entry = lookupCacheImpl(dirURL);
        if (entry == null)
        {
            if (VERBOSE_CACHE)
                Assert.println(VERBOSE_CACHE_PREFIX + "findCachedDirEntry() not cached url = " + dirURL.toString() );

            // Without CHECK_EXISTENCE an uncached directory is simply unknown and null is
            // returned.
            if (CHECK_EXISTENCE && !couldExist(dirURL, activeRoot))
                return DIR_NON_EXISTENT;            

            return null;
        }
        
        synchronized (entry)
        {
            if (!isDirEntryValid(entry))
            {
                if (VERBOSE_CACHE)
                    Assert.println(VERBOSE_CACHE_PREFIX + "findCachedDirEntry() stale url = " + dirURL.toString() );
                
                return null;
            }
        }
                
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "findCachedDirEntry() valid cached url = " + dirURL.toString() );
       
        return entry;
    }
    
    /**
     * Drops every cached listing at or below the URL: on the file protocol any entry whose path
     * string starts with this URL's path, and elsewhere the URL itself and the entries that
     * isBaseURLFor accepts.
     */
    private void removeCachedDirEntry(
        URL dirURL)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "removeCachedDirEntry() url = " + dirURL.toString() );

        processChildrenCacheImpl(dirURL, PROCESS_REMOVE);
    }

    /**
     * Returns a valid cached listing for an active directory, or fetches a fresh one from the
     * wrapped helper and reconciles the cache with it. It returns null when CHECK_EXISTENCE and
     * couldExist rule out an uncached active directory, or when a fetch fails for an active root
     * itself or outside every root. Outside active roots a fetched listing is stored only if an
     * older entry already existed.
     */
    private DirEntry findOrFetchDirEntry(
        URL dirURL)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "findOrFetchDirEntry() entry url = " + dirURL.toString() );
        
        URL activeRoot = getActiveRoot(dirURL);
        boolean isActiveDir = ( activeRoot != null );
           
        DirEntry entry = lookupCacheImpl(dirURL);
        if (isActiveDir)
        {
            if (entry != null)
            {
                synchronized (entry)
                {
                    if (!isDirEntryValid(entry))
                    {
                        if (VERBOSE_CACHE)
                            Assert.println(VERBOSE_CACHE_PREFIX + "findOrFetchDirEntry() stale url = " + dirURL.toString() );                        
                                
                        // proceed to refresh
                    }
                    else
                    {
                        if (VERBOSE_CACHE)
                            Assert.println(VERBOSE_CACHE_PREFIX + "findOrFetchDirEntry() valid cached url = " + dirURL.toString() );
                                
                        return entry;
                    }
                }
            }
            else
            {
                if (CHECK_EXISTENCE)
                {
                    if (!couldExist(dirURL, activeRoot))
                        return null;
                }
            }
        }
                        
        // Reusing the cached entry's URL keeps the key object that is already in the map; for an
        // uncached directory the caller's URL is used.
        URL urlToReuse = (entry != null) ? entry._dirURL : dirURL;
        DirEntry newEntry = fetchDirFromHelper(urlToReuse);
        
        if (newEntry == null)
        {
            // If there is no new entry and we found an old entry ...
            // If old entry was stale, we need to unhook it from the tree
            if (VERBOSE_CACHE)
                Assert.println(VERBOSE_CACHE_PREFIX + "findOrFetchDirEntry() not found url = " + dirURL.toString() );

            if (entry != null)
            {
                if (VERBOSE_CACHE)
                    Assert.println(VERBOSE_CACHE_PREFIX + "findOrFetchDirEntry() clear stale url = " + dirURL.toString() );                
                // If new lookup fails, the dir has been deleted !
                // So remove everything under here from the cache.
                processChildrenCacheImpl( dirURL, PROCESS_REMOVE );                
            }                

            // Example: with root /w/, a failed fetch of /w/gone/ stores a marker for it that is
            // neither dirty nor unverified, so later lookups answer from it until
            // removeCachedDirEntry drops it, as mkdir does. A failed fetch of /w/ itself stores
            // nothing and returns null.
            if (isActiveDir && !activeRoot.equals(dirURL))
            {
                // Mark to prevent going to external helper
                newEntry = new DirEntry();
                newEntry._dirURL = urlToReuse;
                newEntry._flags = DirEntry.FLAGS_NONEXISTENT;
                // The marker shares the empty file array of DIR_NON_EXISTENT.
                newEntry._files = DIR_NON_EXISTENT._files;
                    
                storeCacheImpl(newEntry);
                        
                return newEntry;
            }
        }
        else
        {
            if (VERBOSE_CACHE)
                Assert.println(VERBOSE_CACHE_PREFIX + "findOrFetchDirEntry() fetched url = " + dirURL.toString() );
            
            // make sure in active root, or else transient dir entries can also sneak in
            if (isActiveDir || (entry != null) )
                storeCacheImpl(newEntry);
            
            // A directory whose watcher could not be created earlier gets another attempt now that
            // it has been listed successfully.
            if (isActiveDir)
            {
                synchronized (_failedURLSet)
                {
                    if (_failedURLSet.contains(dirURL))
                        enableDirectoryTrackingFor(dirURL);
                }
            }
            
            if (entry != null)
            {
                if (VERBOSE_CACHE)
                    Assert.println(VERBOSE_CACHE_PREFIX + "findOrFetchDirEntry() clean stale url = " + dirURL.toString() );
                
                // clean up entries that no longer exist.
                // Set keeps track of old entries. 
                // New entries remove any matching old entry.
                // Only directories need to be processed.
                // Left over old entries are removed
                Set<URL> oldSet = new HashSet<URL>();
                // Example: the old listing had subdirectories x/ and y/, and the new one has only
                // x/; y/ stays in the set, and its cached listing and everything below it are
                // removed.
                FileInfo[] fileInfos = entry._files;
                int totalSize = fileInfos.length;
                for (int i=0; i < totalSize; i++)
                {
                    FileInfo info = fileInfos[i];
                    if (info.isDirectory())
                    {
                        URL infoURL = fileInfos[i].getURL();
                        oldSet.add(infoURL);
                    }        
                }
                    
                FileInfo[] newfileInfos = newEntry._files;
                totalSize = newfileInfos.length;
                for (int i=0; i < totalSize; i++)
                {
                    FileInfo info = newfileInfos[i];
                    if (info.isDirectory())
                    {
                        URL infoURL = newfileInfos[i].getURL();
                        oldSet.remove(infoURL);
                    }
                }
                
                for (Iterator<URL> i = oldSet.iterator(); i.hasNext(); )
                {
                    URL obseleteURL = i.next();
                    processChildrenCacheImpl( obseleteURL, PROCESS_REMOVE );
                    
                    if (VERBOSE_CACHE)
                        Assert.println(VERBOSE_CACHE_PREFIX + "findOrFetchDirEntry() removing child url = " + obseleteURL.toString() );
                }
            }
        }
                
        return newEntry;
    }
    
    /**
     * Adds the cookie to the root's set. The first cookie for a root marks any listings already
     * cached at or below it unverified, so data cached before the root became active is refetched
     * unless USE_UNVERIFIED is on. Clearing _activeRootCache matters because getActiveRoot may
     * have stored null or a farther root for directories below the new one.
     */
    private void activateDirectory(
        URL rootURL,
        Object cookie)
    {
        if (VERBOSE_FILTER)
            Assert.println(VERBOSE_FILTER_PREFIX + "activateDirectory() url = " + rootURL.toString() + " cookie = " + cookie.toString());
        
        synchronized (_activeRootMap)
        {
            Set<Object> cookieList = _activeRootMap.get(rootURL);
            
            if (cookieList == null) // new root dir
            {
                cookieList = new HashSet<Object>(5);

                _activeRootMap.put(rootURL, cookieList);
		        processChildrenCacheImpl(rootURL, PROCESS_UNVERIFIED);
            }
            
            cookieList.add(cookie);

            // could do selective refresh, but just clear
            _activeRootCache.clear();
        }        
    }
    
    /**
     * Removes the cookie and drops the root once its set is empty; the root cache is cleared so
     * that directories below see a farther root or none. An unknown root only prints a warning
     * trace, and nothing is thrown.
     */
    private void deactivateDirectory(URL rootURL, Object cookie)
    {
        if (VERBOSE_FILTER)
            Assert.println(VERBOSE_FILTER_PREFIX + "deactivateDirectory() url = " + rootURL.toString() + " cookie = " + cookie.toString());
        
        synchronized (_activeRootMap)
        {
            Set cookieList = _activeRootMap.get(rootURL);
            
            if (cookieList != null) 
            {
                cookieList.remove(cookie);
                if (cookieList.isEmpty())
                    _activeRootMap.remove(rootURL);
                _activeRootCache.clear();
            }
            else
            {
                Assert.printStackTrace(new IllegalStateException("VFS Warning, empty cookie set"));
            }
        }        
    }
    
    /**
     * Copies the keys under the map lock, so callers can iterate the array while roots change.
     */
    private URL[] getActiveDirectories()
    {
        synchronized (_activeRootMap)
        {
            Set<URL> rootSet = _activeRootMap.keySet();
            return rootSet.toArray(new URL[rootSet.size()]);
        }
    }
        
    /**
     * Finds the nearest active root at or above dirURL, or null. Answers, null included, are
     * cached, and containsKey tells a cached null from a miss. Example: with roots {/w/}, the
     * query /w/a/b/ checks /w/a/, which is not a root, then /w/, which is, so /w/ is returned and
     * remembered for /w/a/b/.
     */
    private URL getActiveRoot(URL dirURL)
    {
        URL rootURL = null;
        
        synchronized (_activeRootMap)
        {
            if (_activeRootMap.containsKey(dirURL))
                return dirURL;

            rootURL = _activeRootCache.get(dirURL);
            if (rootURL != null || _activeRootCache.containsKey(dirURL))
                return rootURL;

            rootURL = getParent(dirURL);
            while (rootURL != null)
            {
                if (_activeRootMap.containsKey(rootURL))
                    break;
                rootURL = getParent(rootURL);
            }
		
            _activeRootCache.put(dirURL, rootURL);
        }
        
        if (VERBOSE_FILTER)
            Assert.println(VERBOSE_FILTER_PREFIX + "getActiveRoot() root = " + rootURL + " url = " + dirURL.toString());
        
        return rootURL;
    }
    
    /**
     * Active root URL mapped to the set of cookies, the listeners that activated it.
     */
    private final HashMap<URL,Set<Object>> _activeRootMap = new HashMap<URL,Set<Object>>(50);

    private static final int CACHE_SIZE = 500;
    /**
     * Remembers getActiveRoot answers per directory, null included; it is cleared whenever a root
     * is added or removed.
     */
    private final Map<URL,URL> _activeRootCache =
        new Maps.CacheMap(CACHE_SIZE, Maps.CacheMap.NOT_CANONICAL);
    
    /**
     * Directory URL mapped to its cached listing; its monitor also guards _loaded and the load and
     * save steps.
     */
    private final HashMap<URL,DirEntry> _urlToDirEntryMap = new HashMap<URL,DirEntry>(1000);
 
    private static final String VERBOSE_FILTER_PREFIX = "VFS/FILTER: ";
    
    /**
     * Modes for processChildrenCacheImpl: drop the entries, mark them dirty, or mark them
     * unverified.
     */
    private static final int PROCESS_REMOVE = 1;
    private static final int PROCESS_INVALIDATE = 2;
    private static final int PROCESS_UNVERIFIED = 3;
    
    /**
     * One cached directory listing: the directory URL, a flag byte and the FileInfo array from the
     * wrapped helper, converted so that each item's URL is rebuilt from _dirURL.
     */
    private static final class DirEntry
    {
        private URL _dirURL;
        
        private static final int FLAGS_NONE = 0x00;
        private static final int FLAGS_DIRTY = 0x01;
        private static final int FLAGS_UNVERIFIED = 0x04;
        private static final int FLAGS_NONEXISTENT = 0x08;
        
        /**
         * Bit set of the FLAGS constants, kept as one byte, the same form in which DirEntryFactory
         * writes it.
         */
        private byte _flags;
        private URLFileSystem.FileInfo _files[];

        /**
         * Keeps only the item's name and rebuilds its URL from the enclosing entry's _dirURL on
         * each getURL call, so the base class is given a null URL.
         */
        private class FileInfo extends URLFileSystem.FileInfo
        {
            private final String name;

            public FileInfo(
                String name,
                int attributes,
                long lastModified,
                long length)
            {
                super(null, attributes, lastModified, length);
                this.name = name;
            }
            
            @Override
            public URL getURL() 
            {
                // attribute bit 1 marks a directory
                return ((attributes & 1) != 0) ? 
                    URLFactory.newDirURL(_dirURL, name) : URLFactory.newURL(_dirURL, name);
            }
        }
        
        /**
         * Replaces each element of the passed array in place and returns that same array, so the
         * caller's array no longer holds the original objects. Example: an item sub reported as a
         * directory is rebuilt with attribute bit 1, and getURL then gives the directory-form URL
         * built from _dirURL and sub.
         */
        public URLFileSystem.FileInfo[] convertFileInfos(URLFileSystem.FileInfo oldinfos[])
        {
            for (int i=0; i < oldinfos.length; i++)
            {
                // replacing the entries can change the url's to directories
                oldinfos[i] = new FileInfo( 
                    URLFileSystem.getFileName(oldinfos[i].getURL()),
                    getAttributes(oldinfos[i]), 
                    oldinfos[i].lastModified(), 
                    oldinfos[i].length() 
                );
            }

            return oldinfos;
        }
    }

    // bit 1: directory, bit 2: file, bit 4: hidden
    private static int getAttributes(FileInfo info)
    {
        // Example: a hidden directory gives 1 | 4 = 5; FileInfoFactory writes the same value, and
        // the FileInfo constructor reads it back.
        int attrs = 0;
           
        if (info.isDirectory())
           attrs |= 1;
        
        if (info.isFile())
           attrs |= 2;
        
        if (info.isHidden())
           attrs |= 4;
        
        return attrs;
    }
     
    /**
     * Sets the dirty bit under the entry's monitor, which isDirEntryValid also takes; the entry is
     * then refetched by its next findOrFetchDirEntry.
     */
    private void markDirEntryDirty(DirEntry entry)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "markDirEntryDirty() marking = " + entry._dirURL.toString());
        
        synchronized (entry)
        {
            entry._flags |= DirEntry.FLAGS_DIRTY;
        }
    }
    
    /**
     * Sets the unverified bit; isDirEntryValid then rejects the entry unless USE_UNVERIFIED is on.
     */
    private void markDirEntryUnverified(DirEntry entry)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "markDirEntryDirty() marking = " + entry._dirURL.toString());
        
        synchronized (entry)
        {
            entry._flags |= DirEntry.FLAGS_UNVERIFIED;
        }
    }
    
    /**
     * Every cache read passes through here, so the first read while caching is enabled triggers
     * loading the persisted data.
     */
    private DirEntry lookupCacheImpl(
        URL dirURL)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "lookupCacheImpl() entry url = " + dirURL.toString());
        
        ensureDataLoaded();
        
        synchronized (_urlToDirEntryMap) // synchronized to avoid textual ordering
        {
            return _urlToDirEntryMap.get(dirURL);
        }        
    }
    
    /**
     * Replaces any entry already stored for the same URL; loading runs first, so a later load
     * cannot clear the entry stored here.
     */
    private void storeCacheImpl( 
        DirEntry entry
    )
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "storeCacheImpl() entry url = " + entry._dirURL.toString());
        
        ensureDataLoaded();
        
        synchronized (_urlToDirEntryMap) // synchronized to avoid textual ordering
        {
            if (entry != null)
            {
                if (VERBOSE_CACHE)
                    Assert.println(VERBOSE_CACHE_PREFIX + "storeCacheImpl() caching url = " + entry._dirURL.toString());

                _urlToDirEntryMap.put(entry._dirURL, entry);
            }
        }        
    }
    
    /**
     * Applies one PROCESS mode to every cached entry at or below rootDirURL, matching by path
     * prefix for the file protocol and by equality or isBaseURLFor otherwise. Example: root path
     * /a/b/ tags /a/b/ and /a/b/c/ but not /a/. The outer for loop runs once, because its break
     * ends it after a single pass.
     */
    private void processChildrenCacheImpl(
        URL rootDirURL,
        int howToProcess)
    {
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "processChildrenCacheImpl() entry how = " + howToProcess + " url = " + rootDirURL.toString());
        
        ensureDataLoaded();
        
        synchronized (_urlToDirEntryMap) // synchronized to avoid textual ordering
        {
            String dirPath = rootDirURL.getPath();
            
            for (Collection<DirEntry> c = _urlToDirEntryMap.values(); true;)
            {
                Iterator<DirEntry> i = c.iterator();
                    
                while (i.hasNext())
                {
		           DirEntry entry = i.next();
                    URL url = entry._dirURL;
                
                    boolean tagged = false;
                    if (isFileProtocol())
                    {
                        String urlPath = url.getPath();
                        if (urlPath.startsWith(dirPath))
                            tagged = true;
                    }
                    else
                    if (url.equals(rootDirURL) || isBaseURLFor(rootDirURL, url))
                        tagged = true;
                        
                    if (tagged)
                    {
                        if (VERBOSE_CACHE)
                            Assert.println(VERBOSE_CACHE_PREFIX + "processChildrenCacheImpl() processing url = " + url.toString());                        

                        switch (howToProcess)
                        {
                        case PROCESS_REMOVE:
                            // Removing through the iterator keeps the pass over values() valid.
                            i.remove();
                            break;
                        
                        case PROCESS_INVALIDATE:
                            markDirEntryDirty(entry);
                            break;
		               
		                case PROCESS_UNVERIFIED:
		                   markDirEntryUnverified(entry);
                        }
                    }
                }    
                break;
            }    
        }        
    }
    
    private boolean isDirEntryDirty(DirEntry entry)
    {
        synchronized (entry)
        {
            return (isFlagSet( entry._flags, DirEntry.FLAGS_DIRTY));
        }        
    }
    
    private boolean isDirEntryUnverified(DirEntry entry)
    {
        synchronized (entry)
        {
            return (isFlagSet( entry._flags, DirEntry.FLAGS_UNVERIFIED));
        }        
    }
    
    /**
     * True for the shared DIR_NON_EXISTENT marker and for stored entries flagged nonexistent by
     * findOrFetchDirEntry.
     */
    private boolean isDirEntryNonExistent(DirEntry entry)
    {
        synchronized(entry)
        {
            return ( entry == DIR_NON_EXISTENT) || isFlagSet(entry._flags, DirEntry.FLAGS_NONEXISTENT);
        }
    }
    
    /**
     * An entry is usable when it is not dirty and is either verified or USE_UNVERIFIED is on.
     * Example: an entry loaded from disk carries FLAGS_UNVERIFIED, so with USE_UNVERIFIED false it
     * is refetched, while a fetched entry has no flags and stays valid until marked dirty. The
     * nested calls re-enter this same monitor.
     */
    private boolean isDirEntryValid(DirEntry entry)
    {
        synchronized (entry)
        {
            boolean isDirty = isDirEntryDirty(entry);
            boolean isUnverified = isDirEntryUnverified(entry);
            
            return !isDirty && (USE_UNVERIFIED || !isUnverified);
        }
    }
    
    /**
     * Lists dirURL through the wrapped helper's ls and wraps the result in a new entry with no
     * flags, or returns null when that ls returns null; storing the entry is left to
     * findOrFetchDirEntry.
     */
    private DirEntry fetchDirFromHelper(
        URL dirURL)
    {
        if (! isEnabled())
            Assert.println("Warning: fetch on disabled VFS");
        
        if (VERBOSE_CACHE)
            Assert.println(VERBOSE_CACHE_PREFIX + "fetchDirFromHelper() url = " + dirURL.toString() );

        FileInfo[] fileInfos = _helper.ls(dirURL);
        if (fileInfos != null)
        {
            if (VERBOSE_CACHE)
                Assert.println(VERBOSE_CACHE_PREFIX + "fetchDirFromHelper() build entry url = " + dirURL.toString() );
            
            DirEntry entry = new DirEntry();
            entry._dirURL = dirURL;
            entry._flags = DirEntry.FLAGS_NONE;
            // DirEntry changes url's if the item is a directory
            entry._files = entry.convertFileInfos(fileInfos);

            return entry;
        }
        
        return null;
    }
    
    private static boolean isFlagSet(int value, int flag)
    {
        return (value & flag) != 0;
    }

    /**
     * Fills in the two absence markers; callers tell both apart by identity, never by their field
     * values.
     */
    static
    {
        DIR_NON_EXISTENT._dirURL = URLFactory.newFileURL("non_existing_directory");
        DIR_NON_EXISTENT._files = new FileInfo[0];

        FILE_NON_EXISTENT = 
          new FileInfo(URLFactory.newFileURL("non_existing_file"),0,0,0);
    }

    /**
     * Serializes one FileInfo as a string followed by an int of attribute bits and two longs, the
     * last-modified time and the length. The file-protocol variant stores only the URL path and
     * rebuilds a file URL from it, while the other stores the full URL text; each variant reports
     * its own object code.
     */
    private static final class FileInfoFactory extends ObjectFactory
    {
        private boolean _isFileProtocol;
        
        public static final byte FILE_INFO_CODE = - 15;
        public static final byte FP_FILE_INFO_CODE = - 5;

        private FileInfoFactory(boolean isFile)
        {
            _isFileProtocol = isFile;
        }
        
        public byte getObjectCode() 
        {
            return ( _isFileProtocol) ? FP_FILE_INFO_CODE : FILE_INFO_CODE;
        }
        
        /**
         * Fields are read in exactly the order disassembleImpl writes them; changing either side
         * makes stored records unreadable.
         */
        public Object assembleImpl(
                                   DataInput dataInput) 
        throws  IOException, AssemblyException 
        {
            String urlString = (String)StringFactory.STRING_FACTORY.assemble(dataInput);
            URL url = (_isFileProtocol) ? URLFactory.newFileURL(urlString) : URLFactory.newURL(urlString);
            int attributes = dataInput.readInt();
            long lastModified = dataInput.readLong();
            long length = dataInput.readLong();

            // Builds a plain URLFileSystem.FileInfo; DirEntryFactory converts it into the
            // name-based inner form afterwards.
            return new FileInfo(
                                url,
                                attributes,
                                lastModified,
                                length
            );
        }
        
        public void disassembleImpl(
                                    Object object, 
                                    DataOutput dataOutput) 
        throws  IOException, ClassCastException, AssemblyException 
        {
            FileInfo info = (FileInfo) object;
            URL url = info.getURL();
            // Example: a file URL for /d/x.txt is stored as /d/x.txt by the file-protocol variant,
            // and as the full URL text by the other.
            String urlString = (_isFileProtocol) ? url.getPath() : url.toString();
            int attributes = getAttributes(info);
            long lastModified = info.lastModified();
            long length = info.length();
            
            StringFactory.STRING_FACTORY.disassemble(urlString, dataOutput);   
            dataOutput.writeInt(attributes);   
            dataOutput.writeLong(lastModified);
            dataOutput.writeLong(length);   
        }
    }
     
    private static final AssemblyFactory FILE_INFO_FACTORY = 
        new FileInfoFactory(false);

    private static final AssemblyFactory FP_FILE_INFO_FACTORY = 
        new FileInfoFactory(true);
     
    /**
     * Serializes one DirEntry as its directory string, the flag byte, an int count and that many
     * FileInfo records, written through the matching FileInfoFactory variant.
     */
    private static final class DirEntryFactory extends ObjectFactory
    {
        private boolean _isFileProtocol;
        
        public static final byte DIR_ENTRY_CODE = - 34;
        public static final byte FP_DIR_ENTRY_CODE = - 37;

        private DirEntryFactory(boolean isFile)
        {
            _isFileProtocol = isFile;
        }
        
        public byte getObjectCode() 
        {
            return (_isFileProtocol) ? FP_DIR_ENTRY_CODE : DIR_ENTRY_CODE;
        }
        
        public Object assembleImpl(
                                   DataInput dataInput) 
        throws  IOException, AssemblyException 
        {
            String dirString = (String)StringFactory.STRING_FACTORY.assemble(dataInput);
            URL dirURL = (_isFileProtocol) ? URLFactory.newFileURL(dirString) : URLFactory.newURL(dirString);
            
            // Flags are restored as saved; loadDirData then adds FLAGS_UNVERIFIED to each entry.
            byte flags = dataInput.readByte();
            int totalSize = dataInput.readInt();
            
            FileInfo files[] = new FileInfo[totalSize];
            for (int i=0; i < totalSize; i++)
            {
                files[i] = (FileInfo) ( (_isFileProtocol) ?
                  FP_FILE_INFO_FACTORY.assemble(dataInput) : FILE_INFO_FACTORY.assemble(dataInput)
                );
            }
            
            // Conversion below gives each item a name relative to this entry's _dirURL, so _dirURL
            // must be set before it runs.
            DirEntry entry = new DirEntry();
            entry._dirURL = dirURL;
            entry._flags = flags;
            // DirEntry changes url's if the item is a directory
            entry._files = entry.convertFileInfos(files);
            
            return entry;
        }
        
        public void disassembleImpl(
                                    Object object, 
                                    DataOutput dataOutput) 
        throws  IOException, ClassCastException, AssemblyException 
        {
            DirEntry entry = (DirEntry) object;
            URL directory = entry._dirURL;
            String dirString = (_isFileProtocol) ? directory.getPath() : directory.toString();
            
            byte flags = entry._flags;
            FileInfo files[] = entry._files;
            // A null file array is written as an empty listing with a count of zero.
            int totalSize = (files != null) ? files.length : 0;
            
            StringFactory.STRING_FACTORY.disassemble(dirString, dataOutput);   
            dataOutput.writeByte(flags);
            dataOutput.writeInt(totalSize);
            
            for (int i=0; i < totalSize; i++)
            {
               if (_isFileProtocol)
                   FP_FILE_INFO_FACTORY.disassemble(files[i], dataOutput);
               else
                   FILE_INFO_FACTORY.disassemble(files[i], dataOutput);
            } 
        }
    }

    private static final AssemblyFactory DIR_ENTRY_FACTORY = 
        new DirEntryFactory(false);

    private static final AssemblyFactory FP_DIR_ENTRY_FACTORY = 
        new DirEntryFactory(true);
    
    /**
     * Array codecs for the whole map, used by loadDirData and saveDirData; isFileProtocol selects
     * which one applies.
     */
    private static final AssemblyFactory DIR_ENTRY_ARRAY_FACTORY = 
        new ObjectArrayFactory(DIR_ENTRY_FACTORY);
    
    private static final AssemblyFactory 
        FP_DIR_ENTRY_ARRAY_FACTORY = 
            new ObjectArrayFactory(FP_DIR_ENTRY_FACTORY);

    /**
     * Every constructed helper, added by registerVFS; nothing is ever removed, and the static
     * methods iterate it while holding the class lock.
     */
    private static final List<VirtualFileSystemHelper> vfsList =
        new ArrayList<VirtualFileSystemHelper>();
}
