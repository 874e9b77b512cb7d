/*
 * Exercises the static cache helpers of SqlUtil against the store and configuration directory
 * named by the environment. All tests share one cache, so each uses its own key prefix, and those
 * that count or order entries clear the cache first. The configuration test overwrites
 * QRCache.config and puts the defaults back in finally, so other tests read default settings.
 */
package gov.va.med.imaging.qrcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Runs with vixtxdb and vixconfig pointing at target/ (see the Surefire settings in pom.xml).
 */
class SqlUtilTest
{
    @Test
    void mainWritesConfigurationFromFiveArgumentsElseDefaults() throws Exception
    {
        // The five arguments map in order to retention days, shared cache, synchronous mode,
        // journal mode and the database cache flag, as the expected text shows.
        SqlUtil.main(new String[] {"7", "true", "FULL", "DELETE", "false"});
        assertEquals("QRCacheJdbcSourceProviderConfiguration [retentionPeriodDays=7, useSharedCache=true, "
            + "synchronousMode=FULL, journalMode=DELETE, useDBCache=false]", SqlUtil.getConfig().toString());

        // One argument gives all defaults, not 7 days, so a short argument list applies none of
        // its values.
        SqlUtil.main(new String[] {"7"});
        assertEquals("QRCacheJdbcSourceProviderConfiguration [retentionPeriodDays=30, useSharedCache=false, "
            + "synchronousMode=NORMAL, journalMode=WAL, useDBCache=true]", SqlUtil.getConfig().toString());
    }

    @Test
    void putThenGetAndThePutRules()
    {
        // A put that succeeds is expected to return an empty string.
        assertEquals("", SqlUtil.putInDBCache("put.k", Instant.now(), "v1"));
        assertEquals("v1", SqlUtil.getFromDBCache("put.k"));

        // the upsert keeps the stored value
        assertEquals("", SqlUtil.putInDBCache("put.k", Instant.now(), "v2"));
        assertEquals("v1", SqlUtil.getFromDBCache("put.k"));

        // An empty key gives null from put and stores nothing that get can find.
        assertNull(SqlUtil.putInDBCache("", Instant.now(), "x"));
        assertNull(SqlUtil.getFromDBCache(""));

        // A null value is stored and read back as the text NULL.
        SqlUtil.putInDBCache("put.null", Instant.now(), null);
        assertEquals("NULL", SqlUtil.getFromDBCache("put.null"));

        // A value that is not a String makes put return null and leaves no entry.
        assertNull(SqlUtil.putInDBCache("put.object", Instant.now(), new Object()));
        assertNull(SqlUtil.getFromDBCache("put.object"));
    }

    @Test
    void removeReturnsTheValueAndDeletesTheKey()
    {
        SqlUtil.putInDBCache("remove.k", Instant.now(), "gone");
        // Remove returns the stored value, and a second remove of the same key finds nothing and
        // gives null.
        assertEquals("gone", SqlUtil.removeFromDBCache("remove.k"));
        assertNull(SqlUtil.getFromDBCache("remove.k"));
        assertNull(SqlUtil.removeFromDBCache("remove.k"));
    }

    @Test
    void updateMovesTheEntryToTheEndOfTheTimeOrder() throws Exception
    {
        Instant now = Instant.now();
        // Access times two hours and one hour back put touch.old first in time order, so only the
        // update can move it behind touch.new.
        SqlUtil.putInDBCache("touch.old", now.minus(Duration.ofHours(2)), "old");
        SqlUtil.putInDBCache("touch.new", now.minus(Duration.ofHours(1)), "new");
        SqlUtil.updateToDBCache("touch.old");

        // Each row is a list whose first item is the key.
        ArrayList dump = SqlUtil.dumpDBCacheByTime();
        assertEquals("touch.old", ((List) dump.get(dump.size() - 1)).get(0));
    }

    @Test
    void purgeRemovesOnlyOlderEntriesAndCountsThem() throws Exception
    {
        // Clearing first means the returned count covers only the two entries added here.
        SqlUtil.clearDBCache();
        SqlUtil.putInDBCache("purge.old", Instant.now().minus(Duration.ofDays(10)), "old");
        SqlUtil.putInDBCache("purge.recent", Instant.now().minus(Duration.ofDays(2)), "recent");

        // With a 5-day limit, the 10-day-old entry is removed and the 2-day-old one stays, so the
        // count is 1.
        assertEquals(1, new SqlUtil().purgeCache(5));
        assertNull(SqlUtil.getFromDBCache("purge.old"));
        assertEquals("recent", SqlUtil.getFromDBCache("purge.recent"));
    }

    @Test
    void clearReturnsTheCountAndEmptiesTheCache()
    {
        SqlUtil.clearDBCache();
        SqlUtil.putInDBCache("clear.a", Instant.now(), "a");
        SqlUtil.putInDBCache("clear.b", Instant.now(), "b");

        // The return value is the number of rows deleted, here the 2 just added.
        assertEquals(2, SqlUtil.clearDBCache());
        assertEquals(0, SqlUtil.cacheSize());
    }

    @Test
    void dumpByKeyOrdersByKeyWithAccessTextAndValue()
    {
        SqlUtil.clearDBCache();
        Instant first = Instant.now().minusSeconds(60);
        Instant second = Instant.now();
        // dump.b gets the earlier time yet is expected second, so rows follow key order, not time;
        // each row is the key, the access time as Timestamp text, then the value.
        SqlUtil.putInDBCache("dump.b", first, "vb");
        SqlUtil.putInDBCache("dump.a", second, "va");

        assertEquals(Arrays.asList(
                Arrays.asList("dump.a", new Timestamp(second.toEpochMilli()).toString(), "va"),
                Arrays.asList("dump.b", new Timestamp(first.toEpochMilli()).toString(), "vb")),
            SqlUtil.dumpDBCacheByKey());
    }

    @Test
    void refreshReadsTheStoredConfigurationAndKeepsItWhenTheFileIsGone() throws Exception
    {
        QRCacheJdbcSourceProviderConfiguration configuration = new QRCacheJdbcSourceProviderConfiguration();
        // False differs from the default true, so the later checks show the file was really read.
        configuration.setUseDBCache(false);
        try
        {
            SqlUtil.store(configuration);
            assertEquals(configuration.toString(), SqlUtil.refresh());
            assertFalse(SqlUtil.useDBCache());
            // No handle may stay open on the file after refresh; off Linux the helper returns 0
            // and the check always passes.
            assertEquals(0, openHandlesOnConfigFile());

            assertNotNull(System.getenv("vixconfig"));
            // With the file gone, refresh returns an empty string and the flag read before stays
            // false.
            new File(System.getenv("vixconfig"), "QRCache.config").delete();
            assertEquals("", SqlUtil.refresh());
            assertFalse(SqlUtil.useDBCache());
        }
        finally
        {
            SqlUtil.store(new QRCacheJdbcSourceProviderConfiguration());
            SqlUtil.refresh();
        }
    }

    /** Counts this process's open file handles on QRCache.config (Linux /proc; 0 elsewhere). */
    private static long openHandlesOnConfigFile() throws IOException
    {
        // The /proc links point at real paths, so the canonical form is needed for a relative or
        // linked vixconfig to match.
        Path config = new File(System.getenv("vixconfig"), "QRCache.config").getCanonicalFile().toPath();
        Path fds = Paths.get("/proc/self/fd");
        if (!Files.isDirectory(fds))
        {
            return 0;
        }
        try (Stream<Path> handles = Files.list(fds))
        {
            return handles.filter(fd -> {
                try
                {
                    return config.equals(Files.readSymbolicLink(fd));
                }
                catch (IOException e)
                {
                    // A handle closed or unreadable between listing and reading counts as no
                    // match.
                    return false;
                }
            }).count();
        }
    }
}
