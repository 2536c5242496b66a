/*
 * Stands in for the IDE host's decorator base: wraps another helper in _helper and forwards to it
 * the calls that a subclass does not override.
 */
package oracle.ide.net;

import java.net.URL;

public class URLFileSystemHelperDecorator extends URLFileSystemHelper
{
    protected final URLFileSystemHelper _helper;

    public URLFileSystemHelperDecorator(URLFileSystemHelper helper)
    {
        _helper = helper;
    }

    public URLFileSystemHelper getHelper()
    {
        return _helper;
    }

    @Override
    public URL getParent(URL url)
    {
        return _helper.getParent(url);
    }

    @Override
    public boolean isBaseURLFor(URL base, URL url)
    {
        return _helper.isBaseURLFor(base, url);
    }
}
