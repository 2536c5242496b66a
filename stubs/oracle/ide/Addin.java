/*
 * Stands in for the IDE host's add-in interface: the host calls initialize() at start-up.
 */
package oracle.ide;

public interface Addin
{
    void initialize();
}
