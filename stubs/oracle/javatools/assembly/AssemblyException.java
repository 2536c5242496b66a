/*
 * Stands in for the host library's assembly error: a record that can't be read or written.
 */
package oracle.javatools.assembly;

public class AssemblyException extends Exception
{
    public AssemblyException(String message)
    {
        super(message);
    }

    public AssemblyException(Throwable cause)
    {
        super(cause);
    }
}
