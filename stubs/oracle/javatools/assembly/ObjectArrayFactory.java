/*
 * Stands in for the host library's array factory: a count, then each element through the
 * element factory. Assembles to Object[].
 */
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ObjectArrayFactory extends AssemblyFactory
{
    private final AssemblyFactory _elementFactory;

    public ObjectArrayFactory(AssemblyFactory elementFactory)
    {
        _elementFactory = elementFactory;
    }

    /**
     * The count is not trusted for an allocation, so a garbage count fails on its elements.
     */
    @Override
    public Object assemble(DataInput dataInput)
    throws IOException, AssemblyException
    {
        int count = dataInput.readInt();
        if (count < 0)
            throw new AssemblyException("negative count " + count);
        List<Object> elements = new ArrayList<Object>();
        for (int i = 0; i < count; i++)
            elements.add(_elementFactory.assemble(dataInput));
        return elements.toArray();
    }

    @Override
    public void disassemble(Object object, DataOutput dataOutput)
    throws IOException, AssemblyException
    {
        Object[] elements = (Object[]) object;
        dataOutput.writeInt(elements.length);
        for (Object element : elements)
            _elementFactory.disassemble(element, dataOutput);
    }
}
