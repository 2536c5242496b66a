/*
 * Stands in for the IDE host's environment options page: the "verify cached file data" option,
 * read from the preferences key verifyCachedFileData, true when absent.
 */
package oracle.ide.config;

public final class EnvironOptions
{
    private final Preferences _preferences;

    private EnvironOptions(Preferences preferences)
    {
        _preferences = preferences;
    }

    public static EnvironOptions getInstance(Preferences preferences)
    {
        return new EnvironOptions(preferences);
    }

    public boolean getVerifyCachedFileData()
    {
        return Boolean.parseBoolean(_preferences.getProperty("verifyCachedFileData", "true"));
    }
}
