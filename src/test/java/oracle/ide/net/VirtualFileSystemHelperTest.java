/*
 * Checks the caching helper with caching on and no native watcher. onDisk creates files, and a
 * fresh URLFileSystemHelper deletes them, both behind vfs()'s back. Each assertion therefore shows
 * whether an answer came from a cached listing or from disk. Listings are usually filled first
 * with vfs().list, then the disk is changed, then the answer is compared with the disk's. The
 * cases cover roots held by listeners, missing directories, file queries answered from a parent's
 * listing, changes made through the helper, failed changes, and explicit invalidation.
 */
package oracle.ide.net;

import static oracle.ide.net.URLFactory.newDirURL;
import static oracle.ide.net.URLFactory.newURL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Caching on and native watching off, so a change behind the helper's back shows what the cache
 * answers.
 */
public class VirtualFileSystemHelperTest extends VirtualFileSystemTestBase
{
    @Before
    public void start()
    {
        // false calls enableVFS() alone, so no watcher event can refresh a listing while a test
        // looks at stale data.
        startHost(false);
    }

    @Test
    public void aRootIsCachedWhileAListenerHoldsIt()
    throws IOException
    {
        URL root = activeRoot("a");
        URLFileSystemListener second = new URLFileSystemListener() {};
        vfs().list(root);
        // The second listener is added before the first is removed, so the root stays held
        // throughout and "b" stays unseen.
        vfs().addURLFileSystemListener(root, second);
        vfs().removeURLFileSystemListener(root, _listener);
        onDisk(newURL(root, "b"));
        assertEquals(Set.of("a"), names(vfs().list(root)));

        // With no listener left, the listing goes to disk and "b" appears.
        vfs().removeURLFileSystemListener(root, second);
        assertEquals(Set.of("a", "b"), names(vfs().list(root)));

        // the listing refetched while inactive is kept, and marked unverified when active again
        onDisk(newURL(root, "c"));
        // Re-adding the same listener makes the root held again; "c" was made while it was not.
        vfs().addURLFileSystemListener(root, _listener);
        assertEquals(Set.of("a", "b", "c"), names(vfs().list(root)));
    }

    @Test
    public void listingsUnderARootAreFetchedOnceAndOutsideGoStraightThrough()
    throws IOException
    {
        URL root = activeRoot("a.txt", "sub/");
        URLFilter txt = url -> url.getPath().endsWith(".txt");
        // The first listing is cached; "b.txt" is created after it, so every query below must
        // leave it out.
        vfs().list(root);
        onDisk(newURL(root, "b.txt"));
        assertEquals(Set.of("a.txt", "sub"), names(vfs().list(root)));
        // The filter is applied to the cached entries: "sub" is a directory URL whose path ends
        // "sub/", so only "a.txt" ends with ".txt".
        assertEquals(Set.of("a.txt"), names(vfs().list(root, txt)));
        // ls and lsCached answer from the same cached listing: two entries unfiltered, one through
        // the ".txt" filter.
        assertEquals(2, vfs().ls(root).length);
        assertEquals(1, vfs().lsCached(root, txt).length);

        // No listener holds this folder, so each listing passes straight to disk and "c.txt" is
        // seen.
        URL outside = dir(_folder.newFolder("outside"));
        vfs().list(outside);
        onDisk(newURL(outside, "c.txt"));
        assertEquals(Set.of("c.txt"), names(vfs().list(outside)));
    }

    @Test
    public void aMissingDirectoryListsAsNullAndIsRememberedOnlyBelowTheRoot()
    throws IOException
    {
        // Below a held root, the null of a missing directory is remembered, so creating it
        // afterwards still lists null.
        URL missing = newDirURL(activeRoot(), "missing");
        assertNull(vfs().list(missing));
        onDisk(missing);
        assertNull(vfs().list(missing));

        // A root that does not exist yet is held by a listener too, but its null is not kept: once
        // created it lists as empty.
        URL missingRoot = dir(new File(_folder.getRoot(), "later"));
        vfs().addURLFileSystemListener(missingRoot, _listener);
        assertNull(vfs().list(missingRoot));
        onDisk(missingRoot);
        assertEquals(Set.of(), names(vfs().list(missingRoot)));
    }

    @Test
    public void fileQueriesAreAnsweredFromTheParentListing()
    throws IOException
    {
        URL root = activeRoot("a.txt", ".hidden", "sub/");
        URL file = newURL(root, "a.txt");
        URL hidden = newURL(root, ".hidden");
        URL sub = newDirURL(root, "sub");
        long modified = file(file).lastModified();
        // The listing caches each entry's attributes, length and time; the deletions below happen
        // behind the helper's back.
        vfs().list(root);
        new URLFileSystemHelper().delete(file);
        new URLFileSystemHelper().delete(hidden);
        new URLFileSystemHelper().delete(sub);
        assertTrue(vfs().exists(file) && vfs().isRegularFile(file) && vfs().isHidden(hidden) && vfs().isDirectory(sub));
        // onDisk writes the one-byte "x", so the cached length is 1 even though the file is gone.
        assertEquals(1, vfs().getLength(file));
        assertEquals(modified, vfs().lastModified(file));

        URL inMissing = newURL(newDirURL(root, "missing"), "x");
        // The remembered null listing of "missing" makes any file inside it count as absent, with
        // -1 for length and time, even after it is created.
        vfs().list(newDirURL(root, "missing"));
        onDisk(inMissing);
        assertTrue(!vfs().exists(inMissing) && vfs().getLength(inMissing) == -1 && vfs().lastModified(inMissing) == -1);

        // absent from the cached listing: the wrapped helper answers
        URL later = newURL(root, "later.txt");
        onDisk(later);
        assertTrue(vfs().exists(later));
    }

    @Test
    public void changesThroughTheHelperAreSeenByTheNextQuery()
    throws IOException
    {
        URL root = activeRoot("a.txt", "sub/s.txt");
        URL file = newURL(root, "a.txt");
        URL sub = newDirURL(root, "sub");
        vfs().list(sub);
        vfs().list(root);
        // mkdirs through the helper adds only the top new directory "x" to the root's cached
        // listing; "y" sits below it.
        assertTrue(vfs().mkdirs(newDirURL(root, "x/y")));
        assertEquals(Set.of("a.txt", "sub", "x"), names(vfs().list(root)));
        try (OutputStream out = vfs().openOutputStream(file))
        {
            out.write(new byte[5]);
        }
        assertEquals(5, vfs().getLength(file));
        // Listing again keeps the root's entries cached before the next change, so the following
        // query checks the cache's update rather than a disk pass.
        vfs().list(root);
        assertTrue(vfs().setLastModified(file, 1000000000000L));
        assertEquals(1000000000000L, vfs().lastModified(file));
        vfs().list(root);
        vfs().rename(file, newURL(root, "b.txt"));
        assertEquals(Set.of("b.txt", "sub", "x"), names(vfs().list(root)));
        // Deleting through the helper drops both sub's own listing (now null) and its entry in the
        // root's listing.
        vfs().delete(sub);
        assertNull(vfs().list(sub));
        assertEquals(Set.of("b.txt", "x"), names(vfs().list(root)));
    }

    @Test
    public void mkdirOfADirectoryListedWhileMissingListsEmpty()
    throws IOException
    {
        URL newDir = newDirURL(activeRoot(), "newdir");
        // The missing directory's null is remembered here, and mkdir must replace it with an empty
        // listing instead of leaving null.
        assertNull(vfs().list(newDir));
        assertTrue(vfs().mkdir(newDir));
        assertEquals(0, vfs().list(newDir).length);
    }

    @Test
    public void failedDeleteAndRenameThrowAndLeaveTheCacheAsItWas()
    throws IOException
    {
        URL root = activeRoot();
        URL missing = newURL(root, "missing.txt");
        vfs().list(root);
        // "behind.txt" gives a visible sign if a failing call were to refetch the root's listing.
        onDisk(newURL(root, "behind.txt"));
        assertThrows(IOException.class, () -> vfs().delete(missing));
        assertThrows(IOException.class, () -> vfs().rename(missing, newURL(root, "b.txt")));
        // Still empty: neither failure touched or refetched the cached listing.
        assertEquals(Set.of(), names(vfs().list(root)));
    }

    @Test
    public void aSubDirectoryGoneFromARefetchedListingDropsItsSubtree()
    throws IOException
    {
        URL root = activeRoot("sub/deep/old.txt");
        URL sub = newDirURL(root, "sub");
        URL deep = newDirURL(sub, "deep");
        vfs().list(root);
        vfs().list(deep);
        // The whole "sub" tree is removed behind the helper's back, leaving deep's cached listing
        // stale.
        new URLFileSystemHelper().delete(sub);
        // Refetching the root finds "sub" gone, and that is expected to drop every cached listing
        // below it, deep's included.
        VirtualFileSystemHelper.invalidateDirectory(root);
        assertEquals(Set.of(), names(vfs().list(root)));
        onDisk(newURL(deep, "new.txt"));
        // "new.txt" is seen in the recreated "deep" only because its old listing was dropped.
        assertEquals(Set.of("new.txt"), names(vfs().list(deep)));
    }

    @Test
    public void invalidationMakesTheNextListingRefetch()
    throws IOException
    {
        URL root = activeRoot("sub/");
        URL sub = newDirURL(root, "sub");
        vfs().list(root);
        vfs().list(sub);
        onDisk(newURL(root, "r.txt"), newURL(sub, "s.txt"));
        // invalidateDirectory refetches only the root: "r.txt" appears, while sub keeps its cached
        // empty listing.
        VirtualFileSystemHelper.invalidateDirectory(root);
        assertEquals(Set.of("r.txt", "sub"), names(vfs().list(root)));
        assertEquals(Set.of(), names(vfs().list(sub)));
        // The tree form refetches sub as well, so "s.txt" appears.
        VirtualFileSystemHelper.invalidateDirectoryTree(root);
        assertEquals(Set.of("s.txt"), names(vfs().list(sub)));
    }
}
