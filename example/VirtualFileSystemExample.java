/*
 * Plays the IDE host's part in a standalone run. It registers a caching VirtualFileSystemHelper
 * around the plain URLFileSystemHelper for "file", starts the add-in, lists one directory through
 * the helper that serves its URL, and runs the shutdown hook. The helper is registered before
 * initialize(), in the same order VirtualFileSystemTestBase.startHost uses.
 */
import java.io.File;
import java.io.IOException;
import java.net.URL;

import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemHelper;
import oracle.ide.net.URLFileSystemListener;
import oracle.ide.net.VirtualFileSystemHelper;
import oracle.ideimpl.net.VirtualFileSystemAddin;
import oracle.ideimpl.net.VirtualFileSystemShutdownHook;

/**
 * Does the IDE host's part: installs the add-in at start-up, lists one directory as a view would,
 * and runs the shutdown hook at exit.
 */
public class VirtualFileSystemExample
{
    public static void main(String[] args)
    throws IOException
    {
        if (args.length != 1)
        {
            System.out.println("usage: java -DVFS_ENABLE=true -Dide.system.dir=DIR -cp target/classes VirtualFileSystemExample DIRECTORY");
            return;
        }

        URLFileSystem.registerHelper("file", new VirtualFileSystemHelper(new URLFileSystemHelper()));
        new VirtualFileSystemAddin().initialize();

        String path = new File(args[0]).getCanonicalPath();
        // getCanonicalPath drops any trailing separator, and isDirectoryPath looks for a final
        // '/', so one is added: "/tmp/x" becomes "/tmp/x/".
        URL dirURL = URLFactory.newFileURL(path.endsWith("/") ? path : path + "/");
        URLFileSystemHelper helper = URLFileSystem.findHelper(dirURL);
        // The listener holds the directory as a view holds its root; the tests show listings are
        // cached only while such a listener is registered.
        helper.addURLFileSystemListener(dirURL, new URLFileSystemListener() {});

        URL[] urls = helper.list(dirURL);
        // A missing directory lists as null rather than empty.
        if (urls == null)
            System.out.println("not a directory: " + dirURL);
        else
        {
            for (URL url : urls)
                System.out.println((helper.isDirectory(url) ? "d " : "f ") + helper.getLength(url) + " " + url);
        }

        VirtualFileSystemShutdownHook hook = new VirtualFileSystemShutdownHook();
        if (hook.canShutdown())
            hook.shutdown();
    }
}
