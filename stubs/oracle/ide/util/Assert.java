/*
 * Stands in for the IDE host's diagnostics: trace lines and stack traces go to standard output
 * and standard error, and timings print their label with the elapsed milliseconds. The context
 * argument and the flag that the timing calls take are accepted and ignored here.
 */
package oracle.ide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Assert
{
    private static final Map<String, Long> _startTimes = new ConcurrentHashMap<String, Long>();

    public static void println(String message)
    {
        System.out.println(message);
    }

    public static void printStackTrace(Throwable throwable)
    {
        throwable.printStackTrace();
    }

    public static void printTiming(long millis, String message, Object context)
    {
        println(message + " (" + millis + " ms)");
    }

    public static void startTiming(String key, Object context, boolean flag)
    {
        _startTimes.put(key, System.currentTimeMillis());
    }

    /**
     * Prints the time since startTiming under the same key; nothing when it was never started.
     */
    public static void endTiming(String key, String label, Object context, boolean flag)
    {
        Long start = _startTimes.remove(key);
        if (start != null)
            printTiming(System.currentTimeMillis() - start, label, context);
    }
}
