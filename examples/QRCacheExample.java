import gov.va.med.imaging.qrcache.SqlUtil;

import java.time.Instant;

/**
 * Plays the caller's part: stores each key=value argument in the cache, reads each back, touches
 * the first, prints the cache and removes the first entry.
 */
public class QRCacheExample
{
    public static void main(String[] args) throws Exception
    {
        // Needs at least one argument. Limit 2 splits only at the first '=', so "a=b=c" gives key
        // "a" and value "b=c".
        String firstKey = args[0].split("=", 2)[0];
        for (String arg : args)
        {
            String[] pair = arg.split("=", 2);
            // An argument without '=' stores a null value.
            SqlUtil.putInDBCache(pair[0], Instant.now(), pair.length > 1 ? pair[1] : null);
        }
        for (String arg : args)
        {
            String key = arg.split("=", 2)[0];
            System.out.println("get " + key + " -> " + SqlUtil.getFromDBCache(key));
        }
        SqlUtil.updateToDBCache(firstKey);
        System.out.println("cacheSize: " + SqlUtil.cacheSize());
        System.out.println("by key:  " + SqlUtil.dumpDBCacheByKey());
        System.out.println("by time: " + SqlUtil.dumpDBCacheByTime());
        System.out.println("removed " + firstKey + " -> " + SqlUtil.removeFromDBCache(firstKey));
    }
}
