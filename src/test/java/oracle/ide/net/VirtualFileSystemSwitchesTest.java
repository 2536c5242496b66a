/*
 * Runs with two switches set in a static block, which runs before any test here uses
 * VirtualFileSystemHelper. VFS_CHECK_EXISTENCE makes a name absent from a cached listing count as
 * missing. VFS_SKIP_PERSISTENCE keeps the saved cache record untouched.
 */
package oracle.ide.net;

import static oracle.ide.net.URLFactory.newDirURL;
import static oracle.ide.net.URLFactory.newURL;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

/**
 * VFS_CHECK_EXISTENCE and VFS_SKIP_PERSISTENCE, set before the helper class loads.
 */
public class VirtualFileSystemSwitchesTest extends VirtualFileSystemTestBase
{
    static
    {
        System.setProperty("VFS_CHECK_EXISTENCE", "true");
        System.setProperty("VFS_SKIP_PERSISTENCE", "true");
    }

    @Before
    public void start()
    {
        startHost(false);
    }

    @Test
    public void checkExistenceReportsWhatACachedListingLacksMissing()
    throws IOException
    {
        URL root = activeRoot();
        vfs().list(root);
        URL file = newURL(root, "a.txt");
        // "new/deep" lies under a directory that is not in the root's cached listing.
        URL deep = newDirURL(root, "new/deep");
        onDisk(file, deep);
        // Unlike the helper test's "later.txt", which the wrapped helper found, the name is judged
        // from the listing alone.
        assertFalse(vfs().exists(file));
        assertNull(vfs().list(deep));
    }

    @Test
    public void skipPersistenceNeitherLoadsNorSaves()
    throws IOException
    {
        byte[] garbage = "not a record".getBytes();
        // Garbage in the record that the add-in test shows is deleted at load when persistence is
        // on.
        savedCache().putRecord("VFSData", garbage);
        vfs().list(activeRoot());
        VirtualFileSystemHelper.shutdownVFS();
        // assertSame expects the very array written, so the record was neither deleted at load nor
        // replaced at shutdown.
        assertSame(garbage, savedCache().getRecord("VFSData"));
    }
}
