/*
 * Shuts down the virtual file system through the helper, wrapping the call in a named timing
 * measurement, and never blocks shutdown.
 */
package oracle.ideimpl.net;

import oracle.ide.cmd.ShutdownHook;
import oracle.ide.net.VirtualFileSystemHelper;
import oracle.ide.util.Assert;

public final class VirtualFileSystemShutdownHook
  implements ShutdownHook
{
  public boolean canShutdown()
  {
    return true;
  }

  public void shutdown()
  {
    Assert.startTiming(getClass().getName() + ".shutdownVFS", null, false);
    VirtualFileSystemHelper.shutdownVFS();
    // Uses the same key as startTiming, so the two calls pair into one measurement.
    Assert.endTiming(getClass().getName() + ".shutdownVFS", "Shut Down VFS", null, false);
  }
}
