/*
 * Stands in for the IDE host's URL filter: accepts or rejects one URL of a listing.
 */
package oracle.ide.net;

import java.net.URL;

public interface URLFilter
{
    boolean accept(URL url);
}
