/*
 * Stands in for the host library's factory of tagged records: the object code byte, then the
 * body. A record whose code is not this factory's is refused.
 */
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class ObjectFactory extends AssemblyFactory
{
    public abstract byte getObjectCode();

    public abstract Object assembleImpl(DataInput dataInput)
    throws IOException, AssemblyException;

    public abstract void disassembleImpl(Object object, DataOutput dataOutput)
    throws IOException, AssemblyException;

    @Override
    public Object assemble(DataInput dataInput)
    throws IOException, AssemblyException
    {
        byte code = dataInput.readByte();
        if (code != getObjectCode())
            throw new AssemblyException("object code " + code + ", expected " + getObjectCode());
        return assembleImpl(dataInput);
    }

    @Override
    public void disassemble(Object object, DataOutput dataOutput)
    throws IOException, AssemblyException
    {
        dataOutput.writeByte(getObjectCode());
        disassembleImpl(object, dataOutput);
    }
}
