/*
 * Stands in for the IDE host's persistent name spaces: named stores of byte records, one file
 * each in the directory that -Dide.system.dir names (default: ide-system under java.io.tmpdir).
 * The file holds a count, then each record as its key, its length and its bytes.
 */
package oracle.ide.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NameSpace
{
    private static final Map<String, NameSpace> _nameSpaces = new HashMap<String, NameSpace>();

    private final File _file;
    private final Map<String, byte[]> _records = new LinkedHashMap<String, byte[]>();

    private NameSpace(File file)
    {
        _file = file;
    }

    /**
     * One instance a name, read from its file on first use when there is one.
     */
    public static synchronized NameSpace getNameSpace(String name)
    {
        NameSpace nameSpace = _nameSpaces.get(name);
        if (nameSpace == null)
        {
            File systemDir = new File(System.getProperty("ide.system.dir",
                new File(System.getProperty("java.io.tmpdir"), "ide-system").getPath()));
            nameSpace = new NameSpace(new File(systemDir, name));
            if (nameSpace._file.isFile())
                nameSpace.read();
            _nameSpaces.put(name, nameSpace);
        }
        return nameSpace;
    }

    public synchronized byte[] getRecord(String key)
    {
        return _records.get(key);
    }

    public synchronized void putRecord(String key, byte[] data)
    {
        _records.put(key, data);
    }

    public synchronized void delRecord(String key)
    {
        _records.remove(key);
    }

    public synchronized void flush()
    {
        _file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(_file)))
        {
            out.writeInt(_records.size());
            for (Map.Entry<String, byte[]> record : _records.entrySet())
            {
                out.writeUTF(record.getKey());
                out.writeInt(record.getValue().length);
                out.write(record.getValue());
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private void read()
    {
        try (DataInputStream in = new DataInputStream(new FileInputStream(_file)))
        {
            for (int count = in.readInt(); count > 0; count--)
            {
                String key = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                _records.put(key, data);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
