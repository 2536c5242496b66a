/*
 * Stands in for the IDE host's preferences: read once from preferences.properties in the
 * directory that -Dide.system.dir names (default: ide-system under java.io.tmpdir), when that
 * file exists.
 */
package oracle.ide.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class Preferences
{
    private static Preferences _preferences;

    private final Properties _properties = new Properties();

    public static synchronized Preferences getPreferences()
    {
        if (_preferences == null)
        {
            _preferences = new Preferences();
            File systemDir = new File(System.getProperty("ide.system.dir",
                new File(System.getProperty("java.io.tmpdir"), "ide-system").getPath()));
            File file = new File(systemDir, "preferences.properties");
            if (file.isFile())
            {
                try (InputStream in = new FileInputStream(file))
                {
                    _preferences._properties.load(in);
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return _preferences;
    }

    /**
     * The option pages of the host read their values through this.
     */
    String getProperty(String key, String defaultValue)
    {
        return _properties.getProperty(key, defaultValue);
    }
}
