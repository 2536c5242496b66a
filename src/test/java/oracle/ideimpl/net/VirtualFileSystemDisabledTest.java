/*
 * Runs with VFS_ENABLE cleared in a static block, before the helper class loads. Even after the
 * add-in's initialize(), the helper is expected to pass every call to disk. The static calls and
 * the shutdown hook are expected to do nothing visible.
 */
package oracle.ideimpl.net;

import static oracle.ide.net.URLFactory.newURL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import oracle.ide.net.VirtualFileSystemHelper;
import oracle.ide.net.VirtualFileSystemTestBase;

import org.junit.Test;

/**
 * No VFS_ENABLE: the switch is cleared before the helper class loads.
 */
public class VirtualFileSystemDisabledTest extends VirtualFileSystemTestBase
{
    static
    {
        System.clearProperty("VFS_ENABLE");
    }

    @Test
    public void everyCallPassesStraightThroughAndTheStaticCallsDoNothing()
    throws IOException
    {
        startHost(true);
        URL root = activeRoot();
        URL file = newURL(root, "a.txt");
        vfs().list(root);
        // Created after the listing; it is seen because nothing was cached.
        onDisk(file);
        assertEquals(Set.of("a.txt"), names(vfs().list(root)));
        assertTrue(vfs().exists(file));
        VirtualFileSystemHelper.invalidateDirectoryTree(root);
        new VirtualFileSystemShutdownHook().shutdown();
        // No record is saved at shutdown.
        assertNull(savedCache().getRecord("VFSData"));
    }
}
