/*
 * Starts the host through the add-in's initialize(), which turns on native watching as well as
 * caching, and ends it through VirtualFileSystemShutdownHook. Watcher events arrive on another
 * thread, so checks that depend on them go through poll, which waits up to ten seconds. The cases
 * cover saving the cache into the "VFSData" record of savedCache(), refetching it at the next
 * start, discarding an unreadable record, invalidation by outside changes, restoring a watch after
 * a failed rename, and concurrent failed renames.
 */
package oracle.ideimpl.net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static oracle.ide.net.URLFactory.newDirURL;
import static oracle.ide.net.URLFactory.newURL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;

import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemHelper;
import oracle.ide.net.VirtualFileSystemHelper;
import oracle.ide.net.VirtualFileSystemTestBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The host's start through the add-in, with native watching on, and its exit through the hook.
 */
public class VirtualFileSystemAddinTest extends VirtualFileSystemTestBase
{
    /** A deadlock fails the test that meets it instead of hanging the build. */
    @Rule
    public final Timeout _timeout = Timeout.seconds(30);

    @Before
    public void start()
    {
        startHost(true);
    }

    @Test
    public void shutdownNeverVetoesAndSavesTheWholeCache()
    throws IOException
    {
        URL root = activeRoot("a.txt");
        vfs().list(root);
        VirtualFileSystemShutdownHook hook = new VirtualFileSystemShutdownHook();
        // The hook never vetoes the exit.
        assertTrue(hook.canShutdown());
        hook.shutdown();
        // ISO-8859-1 maps each byte to one char, so a path stored in the record can be found as
        // text whatever the other bytes are.
        String record = new String(savedCache().getRecord("VFSData"), ISO_8859_1);
        // For example, a root path of "/tmp/junit1/root/" must appear as "/tmp/junit1/root/a.txt".
        assertTrue(record.contains(root.getPath() + "a.txt"));

        // caching is off now
        onDisk(newURL(root, "b.txt"));
        assertEquals(Set.of("a.txt", "b.txt"), names(vfs().list(root)));
    }

    @Test
    public void theSavedCacheIsRefetchedAtTheNextStart()
    throws IOException
    {
        URL root = activeRoot();
        vfs().list(root);
        new VirtualFileSystemShutdownHook().shutdown();
        // "a.txt" is created while caching is off, so the saved empty listing is stale at the next
        // start.
        onDisk(newURL(root, "a.txt"));

        // the view registers before the add-in starts, so only the load marks the entries
        URLFileSystem.registerHelper("file", new VirtualFileSystemHelper(new URLFileSystemHelper()));
        vfs().addURLFileSystemListener(root, _listener);
        new VirtualFileSystemAddin().initialize();
        // The stale saved listing is not served: the loaded entries are checked against disk.
        assertEquals(Set.of("a.txt"), names(vfs().list(root)));
    }

    @Test
    public void anUnreadableSavedCacheIsDeletedAndTheCacheStartsEmpty()
    throws IOException
    {
        // The record is written after start() has run initialize(), yet the test expects it
        // deleted by the time the root has been listed.
        savedCache().putRecord("VFSData", "not a record".getBytes());
        URL root = activeRoot("a.txt");
        assertEquals(Set.of("a.txt"), names(vfs().list(root)));
        assertNull(savedCache().getRecord("VFSData"));
    }

    @Test
    public void outsideChangesUnderAWatchedRootInvalidateTheCache()
    throws Exception
    {
        URL root = activeRoot("sub/changed.txt", "deleted.txt");
        URL changed = newURL(root, "sub/changed.txt");
        vfs().list(root);
        // Both the root and "sub" are cached, so each change below must invalidate a cached
        // listing through a watcher event.
        vfs().list(newDirURL(root, "sub"));
        onDisk(newDirURL(root, "created"));
        poll(() -> names(vfs().list(root)).contains("created"));
        Files.writeString(file(changed).toPath(), "longer");
        // "longer" is 6 bytes against onDisk's one, so a length of 6 means the modify event
        // dropped the cached entry.
        poll(() -> vfs().getLength(changed) == 6);
        Files.delete(file(newURL(root, "deleted.txt")).toPath());
        poll(() -> !names(vfs().list(root)).contains("deleted.txt"));
    }

    @Test
    public void watchingIsRestoredAfterAFailedRenameAndRetriedAfterAListing()
    throws Exception
    {
        URL root = activeRoot();
        vfs().list(root);
        URL taken = dir(_folder.newFolder("taken"));
        // The rename fails because "taken" exists, and the watch on the root must be back
        // afterwards for "a.txt" to show up.
        assertThrows(IOException.class, () -> vfs().rename(root, taken));
        onDisk(newURL(root, "a.txt"));
        poll(() -> Set.of("a.txt").equals(names(vfs().list(root))));

        URL later = dir(new File(_folder.getRoot(), "later"));
        vfs().addURLFileSystemListener(later, _listener);
        // The directory is missing when its listener is added, so no watch can start until it
        // exists.
        onDisk(later);
        // Listing the now-existing directory is what gets its watch retried.
        vfs().list(later);
        onDisk(newURL(later, "b.txt"));
        poll(() -> Set.of("b.txt").equals(names(vfs().list(later))));
    }

    @Test
    public void failedRenamesOfAWatchedTreeOnTwoThreadsDoNotDeadlock()
    throws Exception
    {
        URL root = activeRoot("a/", "b/", "c/");
        // Each sub-directory becomes a held root of its own, nested inside the renamed tree.
        for (String sub : new String[] { "a", "b", "c" })
            vfs().addURLFileSystemListener(newDirURL(root, sub), _listener);
        URL taken = dir(_folder.newFolder("taken"));
        Runnable renames = () ->
        {
            for (int i = 0; i < 100; i++)
                assertThrows(IOException.class, () -> vfs().rename(root, taken));
        };
        Thread other = new Thread(renames);
        // As a daemon, a deadlocked thread cannot keep the JVM alive past the timeout.
        other.setDaemon(true);
        other.start();
        renames.run();
        other.join();
    }
}
