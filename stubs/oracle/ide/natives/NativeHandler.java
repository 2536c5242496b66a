/*
 * Stands in for the IDE host's loader of its native library. The stand-in DirectoryWatcher needs
 * no native code, so the library counts as loaded.
 */
package oracle.ide.natives;

public final class NativeHandler
{
    public static boolean isLoaded()
    {
        return true;
    }
}
