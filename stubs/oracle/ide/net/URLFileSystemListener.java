/*
 * Stands in for the IDE host's file-system listener: the type that views register for a root.
 * The stand-in host fires no events, so it declares no methods.
 */
package oracle.ide.net;

public interface URLFileSystemListener
{
}
