/*
 * Enables the virtual file system and native file watching when initialize runs, then passes the
 * environment option for verifying cached file data on to the helper.
 */
package oracle.ideimpl.net;

import oracle.ide.Addin;
import oracle.ide.config.EnvironOptions;
import oracle.ide.config.Preferences;
import oracle.ide.net.VirtualFileSystemHelper;

public class VirtualFileSystemAddin
  implements Addin
{
  public void initialize()
  {
    VirtualFileSystemHelper.enableVFS();
    VirtualFileSystemHelper.enableNativeWatching();
    EnvironOptions environOptions = EnvironOptions.getInstance(Preferences.getPreferences());
    // The option is read from the shared preferences.
    boolean verify = environOptions.getVerifyCachedFileData();
    VirtualFileSystemHelper.setVerifyPersistedData(verify);
  }
}
