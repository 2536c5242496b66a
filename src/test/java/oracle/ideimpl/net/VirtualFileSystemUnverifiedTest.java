/*
 * Starts the host with the preference verifyCachedFileData=false. A listing saved at one shutdown
 * is then served unchecked at the next start, until a watcher event invalidates it.
 */
package oracle.ideimpl.net;

import static oracle.ide.net.URLFactory.newURL;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;

import oracle.ide.net.VirtualFileSystemTestBase;

import org.junit.Test;

/**
 * The host's start with verifyCachedFileData=false in its preferences.
 */
public class VirtualFileSystemUnverifiedTest extends VirtualFileSystemTestBase
{
    @Test
    public void initializeTurnsCachingAndWatchingOnAndHandsOnTheVerifyOption()
    throws Exception
    {
        Files.writeString(new File(SYSTEM_DIR.getRoot(), "preferences.properties").toPath(),
            "verifyCachedFileData=false\n");
        startHost(true);
        URL root = activeRoot("a.txt");
        vfs().list(root);
        new VirtualFileSystemShutdownHook().shutdown();
        // "b.txt" is created between the two runs, behind the cache's back.
        onDisk(newURL(root, "b.txt"));

        // the next start serves the saved listing as it was
        startHost(true);
        vfs().addURLFileSystemListener(root, _listener);
        // Only "a.txt": the saved listing is served without being checked against disk.
        assertEquals(Set.of("a.txt"), names(vfs().list(root)));

        onDisk(newURL(root, "c.txt"));
        // The watcher event for "c.txt" invalidates the root, and the refetch also brings in
        // "b.txt".
        poll(() -> Set.of("a.txt", "b.txt", "c.txt").equals(names(vfs().list(root))));
    }
}
