/*
 * Stands in for the host library's map utilities: CacheMap, a map bounded to a size that drops
 * the least recently used entry.
 */
package oracle.javatools.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps
{
    public static class CacheMap<K, V> extends LinkedHashMap<K, V>
    {
        /** Keys are kept as given; the only mode. */
        public static final int NOT_CANONICAL = 0;

        private final int _size;

        public CacheMap(int size, int mode)
        {
            super(16, 0.75f, true);
            _size = size;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
        {
            return size() > _size;
        }
    }
}
