/*
 * Stands in for the host library's string factory: one string, in modified UTF-8.
 */
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class StringFactory extends AssemblyFactory
{
    public static final StringFactory STRING_FACTORY = new StringFactory();

    private StringFactory()
    {
    }

    @Override
    public Object assemble(DataInput dataInput)
    throws IOException
    {
        return dataInput.readUTF();
    }

    @Override
    public void disassemble(Object object, DataOutput dataOutput)
    throws IOException
    {
        dataOutput.writeUTF((String) object);
    }
}
