/*
 * Stands in for the IDE host's shutdown hook interface: the host asks canShutdown() at exit, then
 * calls shutdown().
 */
package oracle.ide.cmd;

public interface ShutdownHook
{
    boolean canShutdown();

    void shutdown();
}
