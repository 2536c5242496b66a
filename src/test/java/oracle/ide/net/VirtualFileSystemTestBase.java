package oracle.ide.net;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import oracle.ide.persistence.NameSpace;
import oracle.ideimpl.net.VirtualFileSystemAddin;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Joins the classes as the host does, with a system directory of the test class's own. Disk
 * changes made here go behind the helper's back.
 */
public abstract class VirtualFileSystemTestBase
{
    @ClassRule
    public static final TemporaryFolder SYSTEM_DIR = new TemporaryFolder();

    @Rule
    public final TemporaryFolder _folder = new TemporaryFolder();

    protected final URLFileSystemListener _listener = new URLFileSystemListener() {};

    /**
     * Each call is a start of the host: a new helper registered for "file", then the add-in's
     * initialize(), or enableVFS() alone where native watching would race the test.
     */
    protected static void startHost(boolean initialize)
    {
        System.setProperty("ide.system.dir", SYSTEM_DIR.getRoot().getPath());
        URLFileSystem.registerHelper("file", new VirtualFileSystemHelper(new URLFileSystemHelper()));
        if (initialize)
            new VirtualFileSystemAddin().initialize();
        else
            VirtualFileSystemHelper.enableVFS();
    }

    protected static VirtualFileSystemHelper vfs()
    {
        return (VirtualFileSystemHelper) URLFileSystem.findHelper("file");
    }

    protected static NameSpace savedCache()
    {
        return NameSpace.getNameSpace("$VFSData$" + URLFileSystemHelper.class.getName());
    }

    /**
     * A new folder holding the given paths (directories end in '/'), then held by a listener as a
     * view holds its root. The paths come first, so that no watcher event for them comes late.
     */
    protected URL activeRoot(String... paths)
    throws IOException
    {
        URL root = dir(_folder.newFolder("root"));
        for (String path : paths)
            onDisk(URLFactory.newURL(root, path));
        vfs().addURLFileSystemListener(root, _listener);
        return root;
    }

    protected static URL dir(File directory)
    {
        return URLFactory.newFileURL(directory.getPath() + "/");
    }

    protected static File file(URL url)
    {
        return new File(url.getPath());
    }

    /**
     * Creates each directory URL, and each file URL with one byte, with their parents.
     */
    protected static void onDisk(URL... urls)
    throws IOException
    {
        for (URL url : urls)
        {
            if (URLFileSystem.isDirectoryPath(url))
                Files.createDirectories(file(url).toPath());
            else
            {
                Files.createDirectories(file(url).getParentFile().toPath());
                Files.writeString(file(url).toPath(), "x");
            }
        }
    }

    protected static Set<String> names(URL[] urls)
    {
        Set<String> names = new TreeSet<String>();
        for (URL url : urls)
            names.add(URLFileSystem.getFileName(url));
        return names;
    }

    /**
     * Waits up to ten seconds for a native watcher's event to take effect.
     */
    protected static void poll(BooleanSupplier condition)
    throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
        {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("not seen within ten seconds");
    }
}
