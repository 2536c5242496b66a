/*
 * Stands in for the host library's binary record factory: reads an object from DataInput and
 * writes it to DataOutput, and over those, to and from byte arrays.
 */
package oracle.javatools.assembly;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AssemblyFactory
{
    public abstract Object assemble(DataInput dataInput)
    throws IOException, AssemblyException;

    public abstract void disassemble(Object object, DataOutput dataOutput)
    throws IOException, AssemblyException;

    /**
     * A truncated record ends in an IOException, which is turned into an AssemblyException.
     */
    public Object assemble(byte[] data)
    throws AssemblyException
    {
        try
        {
            return assemble(new DataInputStream(new ByteArrayInputStream(data)));
        }
        catch (IOException e)
        {
            throw new AssemblyException(e);
        }
    }

    public byte[] disassemble(Object object)
    throws AssemblyException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            disassemble(object, new DataOutputStream(bytes));
        }
        catch (IOException e)
        {
            throw new AssemblyException(e);
        }
        return bytes.toByteArray();
    }
}
