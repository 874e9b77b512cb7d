/*
 * Keeps DICOM C-FIND query results in a local SQLite table, with each value stored as a
 * Java-serialized blob and stamped with its last access time. Class loading fixes the database and
 * XML settings paths from environment variables, loads the settings, builds SQLite connection
 * properties, and purges expired rows once. Static entry points such as putInDBCache,
 * getFromDBCache and removeFromDBCache create a throwaway instance and run their SQL through
 * executeQuery, which opens, uses and closes its own JDBC connection for every statement.
 * checkTables creates the table on first use behind a shared lock and a static flag. The static
 * settings object is shared by all callers and can be reloaded with refresh.
 */
package gov.va.med.imaging.qrcache;

import com.thoughtworks.xstream.XStream;

import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.facade.configuration.EncryptedConfigurationPropertyStringSingleValueConverter;
import gov.va.med.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.sqlite.SQLiteConfig;

/**
 * DICOM C-FIND results cache storage utility class.
 *
 * This class is a simple way to store/retrieve key->value DICOM C-FIND results in a SQLite cache. The serialization
 * of the value is managed transparently.
 *
 * Its purpose is to execute the different supported SQL statements on the cache table.
 * It stores the cached data within a single table named "QRCACHE" with the following structure:
 * The columns types mentioned here are relative to the RDBMS SQLITE.
 *
 * key : TEXT (the key)
 * last_Access : TIMESTAMP (value is last access timestamp)
 * lastAccess : VCHAR(30) (for better human readability)
 * value : BLOB (the serialized value associated with the key)
 *
 */
public class SqlUtil
{
    private static final Logger LOGGER = Logger.getLogger(SqlUtil.class);

    // cache db and configuration file locations
    private static final String jdbcUrl;
    /**
     * Both locations are set once in the static block below from the vixtxdb and vixconfig
     * environment variables, so they cannot change while the class is loaded.
     */
    private static final String configFile;

    // SQL statements
    private static final String DELETE_STATEMENT = "DELETE FROM QRCACHE WHERE last_Access <= ?";
    private static final String DELETEKEY_STMENT = "DELETE FROM QRCACHE WHERE key = ?";
    private static final String INSERT_STATEMENT = "INSERT INTO QRCACHE VALUES (?,?,?,?)";
    /**
     * On a key that already exists, only the two access columns are overwritten and the stored
     * value is left as it is. It takes six parameters: the four insert values followed by the
     * timestamp and its text form for the update.
     */
    private static final String UPSERT_STATEMENT = "INSERT INTO QRCACHE VALUES (?,?,?,?) ON CONFLICT(key) DO UPDATE SET last_Access = ?, lastAccess = ?;";
    /**
     * Parameter order is timestamp, timestamp text, then key, which is the order updateToDBCache
     * passes them in.
     */
    private static final String UPDATE_STATEMENT = "UPDATE QRCACHE set last_Access=?, lastAccess=? WHERE key = ?";
    private static final String SELECT_STATEMENT = "SELECT key, last_Access, lastAccess, value FROM QRCACHE WHERE KEY=?";
    /**
     * Counts rows accessed at or before the given time; cacheSize and clearDBCache pass the
     * current time, so every row with a past access time is counted.
     */
    private static final String SELECT_TIMECOUNT = "SELECT COUNT(*) FROM QRCACHE WHERE last_Access <= ?";
    private static final String SELECT_ALL_TIMEORDER="SELECT key,  last_Access, lastAccess, value FROM QRCACHE ORDER BY last_Access";
    private static final String SELECT_ALL_KEYORDER="SELECT key,  last_Access, lastAccess, value FROM QRCACHE ORDER BY KEY";
    
    /**
     * A DELETE with no WHERE clause removes every row but keeps the table, so checkTables' flag
     * stays valid.
     */
    private static final String TRUNCATE_STATEMENT = "DELETE FROM QRCACHE";
    /**
     * VACUUM rebuilds the database file so that space freed by deletes is returned to the file
     * system.
     */
    private static final String VACUUM_STATEMENT = "VACUUM";
   
    /**
     * Looks the table up by name in SQLite's own schema table; an empty result means the table has
     * to be created.
     */
    private static final String CHECK_TABLE_STATEMENT = "SELECT NAME FROM SQLITE_SCHEMA WHERE NAME = 'QRCACHE'";
    /**
     * The key column is the primary key, which is what makes the ON CONFLICT(key) clause of the
     * upsert apply and keeps at most one row per key.
     */
    private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE QRCACHE (key TEXT PRIMARY KEY, last_Access TIMESTAMP, lastAccess VCHAR(30), value BLOB)";

    // Alter statements that may be needed to be executed if we have a table that exists but is not up-to-date
    // index "x" of the CHECK_ statements corresponds to the index "x" of the ALTER_ statement to execute if the alteration
    // has not been done yet
    private static final String[] CHECK_ALTER_TABLE_STATEMENTS = new String[]{};
    /**
     * Must stay the same length as CHECK_ALTER_TABLE_STATEMENTS, because checkTables pairs the two
     * arrays by index; while both are empty the alteration loop never runs.
     */
    private static final String[] ALTER_TABLE_STATEMENTS = new String[]{};
    /**
     * Lock that makes the table check and creation run one thread at a time, since every instance
     * shares the same static flag.
     */
    private static final Object SYNC_OBJECT = new Object();

    /**
     * Set only after a successful check, so a failed check is retried on the next call.
     */
    private static boolean checkedTables = false;
        
    /**
     * Shared settings read by purgeCache(), useDBCache and the static block; refresh replaces it.
     */
    private static QRCacheJdbcSourceProviderConfiguration serviceConfig;
    /**
     * Guards the startup purge so it runs at most once per class load.
     */
    private static boolean purgedOnce=false;
    /**
     * SQLite connection properties passed to every DriverManager.getConnection call; they are
     * built once, so later changes to the synchronous or journal mode in the settings file need a
     * new class load.
     */
    private static Properties dbConfig=null;
    
    /**
     * Order matters here: the paths must exist before the settings are read, and dbConfig must be
     * built before cacheSize and purgeCache open any connection.
     */
    static
    {
        // Get jdbcURL
        String vixTxDbPath = System.getenv("vixtxdb");
        // With no environment variable the database folder falls back to C:/VixTxDb, giving
        // jdbc:sqlite:C:/VixTxDb/dicomqr.db.
        if (vixTxDbPath == null)
        {
            vixTxDbPath = "C:/VixTxDb";
        }
        else
        {
            // replace backslash (on Windows server for example) by slash
            vixTxDbPath = vixTxDbPath.replace("\\", "/");
            // removing trailing slash if any
            if (vixTxDbPath.endsWith("/"))
                vixTxDbPath = vixTxDbPath.substring(0, vixTxDbPath.length() - 1);
        }

        // the dicomqr.db cache file is at the root of the c:\vixtxdb directory
        jdbcUrl = "jdbc:sqlite:" + vixTxDbPath + "/dicomqr.db";
        
        // Get config file
        String configFileName = System.getenv("vixconfig");
        // Same rules as the database path: backslashes become slashes and one trailing slash is
        // dropped, so a value of D:\cfg\ gives D:/cfg/QRCache.config.
        if (configFileName == null)
        {
            // the QRCache.config file is at the root of the c:\vixconfig directory
            configFileName = "C:/VixConfig";
        }
        else
        {
            // replace backslash (on Windows server for example) by slash
            configFileName = configFileName.replace("\\", "/");
            // removing trailing slash if any
            if (configFileName.endsWith("/"))
                configFileName = configFileName.substring(0, configFileName.length() - 1);
        }
        configFile = configFileName + "/QRCache.config";

        /* fetch configuration as static */
        try {
            // getConfig throws if the file is missing or unreadable; that failure is logged and
            // does not stop class loading.
            serviceConfig = getConfig();
            LOGGER.debug("got static serviceConfig. " + serviceConfig.toString());        
        }
        catch (Exception e1) {
            LOGGER.error("Error fetching cache configuration on startup: {}, will try to save a default copy.", e1.getMessage());
            try {
                // Writes a default settings file so the next load can read one; any failure to
                // write it is ignored.
                store(new QRCacheJdbcSourceProviderConfiguration());
            } catch (Exception ex2){}
        }
        // Whether reading failed or not, serviceConfig is never null after this point, so the
        // calls to its getters below cannot fail on null.
        if (serviceConfig == null)
            serviceConfig = new QRCacheJdbcSourceProviderConfiguration();
        /* fetched configuration as static */
        
        /* fetch database configuration as static */
        SQLiteConfig config = new SQLiteConfig();
        // Unknown or missing values fall back to NORMAL, so a typo in the settings file does not
        // stop the cache from starting.
        String synchronousStr = serviceConfig.getSynchronousMode();
        if (synchronousStr == null || "NORMAL".equalsIgnoreCase(synchronousStr))
            config.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
        else if ("OFF".equalsIgnoreCase(synchronousStr))
            config.setSynchronous(SQLiteConfig.SynchronousMode.OFF);
        else if ("FULL".equalsIgnoreCase(synchronousStr))
            config.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
        else // default to NORMAL
            config.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
        
        String journalStr = serviceConfig.getJournalMode();
        // Same fallback rule for the journal mode: a null or unrecognised value selects WAL.
        if (journalStr == null || "WAL".equalsIgnoreCase(journalStr))
            config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        else if ("DELETE".equalsIgnoreCase(journalStr))
            config.setJournalMode(SQLiteConfig.JournalMode.DELETE);
        else if ("OFF".equalsIgnoreCase(journalStr))
            config.setJournalMode(SQLiteConfig.JournalMode.OFF);
        else if ("MEMORY".equalsIgnoreCase(journalStr))
            config.setJournalMode(SQLiteConfig.JournalMode.MEMORY);
        else if ("PERSIST".equalsIgnoreCase(journalStr))
            config.setJournalMode(SQLiteConfig.JournalMode.PERSIST);
        else if ("TRUNCATE".equalsIgnoreCase(journalStr))
            config.setJournalMode(SQLiteConfig.JournalMode.TRUNCATE);
        else // set journal mode to WAL
            config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        // The SQLite settings are turned into JDBC connection properties that each new connection
        // applies when it opens.
        dbConfig = config.toProperties();
        LOGGER.debug("got static dbConfig. " + dbConfig.toString());        
        /* fetched database configuration as static */

        try {
            // The driver class is loaded first so that the cacheSize call on the next line can
            // open a connection; cacheSize returns 0 instead of throwing if the database cannot be
            // reached.
            Class.forName("org.sqlite.JDBC");
            LOGGER.debug("SQLITE JDBC loaded, size of existing cache is " + cacheSize());
        } catch (ClassNotFoundException e) {
            LOGGER.error("ClassNotFoundException Error: {}", e.getMessage());
            LOGGER.error("Full stack:", e);
        }

        // automatically purge data cache at startup
        try {
            // Removes rows older than the configured retention period once per class load; errors
            // are logged so that class loading still completes.
            if (!purgedOnce)
            {
                purgeCache();
                purgedOnce = true;
            }
        } catch (Exception e) {
            LOGGER.error("Error purging cache entries on startup: {}", e.getMessage());
        }
    }

    /**
     * Proxy method to SqlUtil.purgeCache(Integer). It will purge using the retentionPeriod specified in the config file
     *
     * @return
     */
    public static int purgeCache() throws MethodException, ConnectionException {
        // Reads the retention period from the shared settings at call time, so a value reloaded by
        // refresh is used by the next purge.
        return new SqlUtil().purgeCache(serviceConfig.getRetentionPeriodDays());
    }

    /**
     * Purge cache for entries older than maxDaysAllowed (returns the count of entries removed).
     *
     * @param maxDaysAllowed
     * @return
     */
    public int purgeCache(Integer maxDaysAllowed) throws MethodException, ConnectionException
    {
        // Makes sure the table exists first, so a purge against a brand-new database file does not
        // fail.
        checkTables();

        LOGGER.info("Purging old cache entries. maxDaysAllowed=" + maxDaysAllowed);

        // compute cut-off access time
        long currTime = (new Date()).getTime();
        // The int day count is promoted to long before multiplying, so large values do not
        // overflow; for 30 days the cut-off is 2,592,000,000 ms before now. A null argument throws
        // NullPointerException when it is unboxed.
        long cutOffTime = currTime - (maxDaysAllowed * 86400L * 1000L);

        // check count of entries that will be removed
        Object cnt = executeQuery(SELECT_TIMECOUNT, new CountHandler(), cutOffTime);
        // The count is taken before the delete so the number of removed rows can be returned; a
        // missing result counts as 0.
        int count = 0;
        if (cnt != null)
            count = ((Integer) cnt).intValue();

        // execute purge query
        executeQuery(DELETE_STATEMENT, null, cutOffTime);

        // tell SQLITE to reclaim the freed space
        executeQuery(VACUUM_STATEMENT, null);
        
        // The count comes from the earlier SELECT, so a row written between the count and the
        // delete can make it differ from the rows actually removed.
        return count;
    }

    /**
     * Inserts a cache entry.
     *
     * @param key
     * @param accessTime
     * @param objValue
     * 
     */
    public void insertCache(String key, Timestamp accessTime, byte[] objValue) throws MethodException, ConnectionException
    {
        checkTables();
        
        // The timestamp is bound twice, once as a Timestamp for comparisons and once as its
        // toString text for the readable column; a key that already exists makes this INSERT fail
        // with a ConnectionException.
        executeQuery(INSERT_STATEMENT, null, key, accessTime, "" + accessTime, objValue);
    }

    /**
     * Inserts or replaces a cache entry.
     *
     * @param key
     * @param accessTime
     * @param objValue
     */
    public void upsertCache(String key, Timestamp accessTime, byte[] objValue) throws MethodException, ConnectionException
    {
        // Six parameters are bound in placeholder order: key, timestamp, timestamp text and value
        // for the insert, then timestamp and text again for the ON CONFLICT update.
        checkTables();

// SQLITE ORDER => key, timestamp, lastAccess, value
         executeQuery(UPSERT_STATEMENT, null, key, accessTime, "" + accessTime, objValue, accessTime, "" + accessTime);
    }

    /**
     * Checks existing tables and the table structure (so we can upgrade easily as we go along)
     *
     * @throws ConnectionException
     */
    private void checkTables() throws ConnectionException
    {
        // The static flag is checked and set inside the lock, so concurrent first callers cannot
        // both try to create the table.
        synchronized (SYNC_OBJECT)
        {
            if (checkedTables)
                return;

            try
            {
                // The handler returns true only when a returned name matches QRCACHE without
                // regard to case, so booleanValue() never sees null.
                boolean foundTable =
                    executeQuery(CHECK_TABLE_STATEMENT,
                        new ResultSetHandler<Boolean>()
                        {
                            public Boolean handleResultSet(ResultSet resultSet) throws SQLException
                            {
                                while (resultSet.next())
                                {
                                    if ("QRCACHE".equalsIgnoreCase(resultSet.getString(1)))
                                        return true;
                                }

                                return false;
                            }

                        }).booleanValue();

                // A missing table is created with the current layout, so the alteration steps
                // below apply only to tables that already existed.
                if (!foundTable)
                {
                    LOGGER.debug("Table did not exist. Create table QRCACHE.");
                    executeQuery(CREATE_TABLE_STATEMENT, null);
                }
                else // table already exists, but is it up-to-date? Check for additional columns
                {
                    // do we have to alter anything?
                    if (CHECK_ALTER_TABLE_STATEMENTS.length > 0)
                    {
                        LOGGER.debug("process for table alterations");

                        // Each check query is run, and its ALTER statement at the same index runs
                        // only when the check returns no row.
                        for (int i = 0; i < CHECK_ALTER_TABLE_STATEMENTS.length; i++)
                        {
                            // check for existence of new column
                            String alterCheck = CHECK_ALTER_TABLE_STATEMENTS[i];
                            String alterStatement = ALTER_TABLE_STATEMENTS[i];

                            boolean foundColumn = false;

                            // A failing check query counts as not found, so its ALTER statement is
                            // still attempted; an error from that ALTER aborts the whole check.
                            try
                            {
                                foundColumn =
                                    executeQuery(alterCheck,
                                        new ResultSetHandler<Boolean>()
                                        {
                                            public Boolean handleResultSet(ResultSet resultSet) throws SQLException
                                            {
                                                if (resultSet.next())
                                                {
                                                    return true;
                                                }

                                                return false;
                                            }

                                        }).booleanValue();
                            }
                            catch (Exception ex)
                            {
                                // ignore errors at this stage
                            }

                            if (!foundColumn)
                            {
                                LOGGER.debug("Alteration detected; running alter statement");
                                executeQuery(alterStatement, null);
                            }
                        }
                    }

                }

                // Reached only when every step succeeded, so later calls skip the schema work
                // entirely.
                checkedTables = true;
            }
            catch (Exception e)
            {
                LOGGER.error("Error while checking tables. Error: " + e.getMessage(), e);
                // Every failure, including one from the CREATE or an ALTER, is reported as a
                // ConnectionException and leaves checkedTables false.
                throw new ConnectionException("Error while checking tables. Error: " + e.getMessage(), e);
            }
        }
    }

    /**
     *
     * @param <T>
     * @param statement sql statement to execute
     * @param resultSetHandler handler for resultSet data (null for update statements)
     * @param parameters variable list of statement parameters
     * @return value of result set handler
     */
    @SuppressWarnings("unchecked")
    private <T> T executeQuery(String statement, ResultSetHandler<T> resultSetHandler, Object... parameters)
        throws MethodException,
            ConnectionException
    {
        // All JDBC resources start as null so the finally block closes only what was actually
        // opened.
        T result = null;
        Connection jdbcConnection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try
        {
            try
            {
                // A new connection is opened for each statement with the shared SQLite properties
                // and closed in the finally block, so no connection is held between calls.
                jdbcConnection = DriverManager.getConnection(jdbcUrl,dbConfig);
            }
            catch (SQLException sqle)
            {
                throw new SQLException("Error establishing JDBC connection", sqle);
            }

            String params = "";

            try
            {
                // Each stage wraps its SQLException with a message naming the stage, and the outer
                // catch turns it into a ConnectionException.
                preparedStatement = jdbcConnection.prepareStatement(statement);
            }
            catch (SQLException sqle)
            {
                throw new SQLException("Error preparing statement", sqle);
            }

            try
            {
                // set any parameters into the statement
                for (int i = 0; i < parameters.length; i++)
                {
                    // NOTE: Parameter index numbering starts at 1!!!!
                    preparedStatement.setObject(i + 1, parameters[i]);

                    // Strings are logged as they are, since String.toString returns the same
                    // object; other values are logged followed by their toString in parentheses. A
                    // null parameter makes toString throw, which the outer catch reports as a
                    // ConnectionException.
                    if (parameters[i] == parameters[i].toString())
                        params += parameters[i] + ",";
                    else
                        params += parameters[i] + "(" + parameters[i].toString() + "),";
                }
            }
            catch (SQLException sqle)
            {
                throw new SQLException("Error setting statement parameters", sqle);
            }

            // The parameter list is logged only when there is at least one parameter.
            if (parameters.length == 0)
                LOGGER.debug("executeQuery statement: " + statement);
            else
                LOGGER.debug("executeQuery statement: " + statement + " parameters=[" + params.substring(0,params.length()) + "]");

            try
            {
                // A null handler means the statement changes data or schema and the method returns
                // null; otherwise the handler turns the result set into the return value.
                if (resultSetHandler == null)
                    preparedStatement.executeUpdate();
                else
                {
                    // Call processes the result set
                    resultSet = preparedStatement.executeQuery();
                    // The handler runs while the result set is still open, because the finally
                    // block closes it right after.
                    result = resultSetHandler.handleResultSet(resultSet);
                }
            }
            catch (SQLException sqle)
            {
                throw new SQLException(
                    "Error executing statement " + statement + " Error: " + sqle.getMessage(),
                    sqle);
            }
        }
        catch (Exception e)
        {
            // Every exception, checked or runtime, reaches the caller as a ConnectionException
            // that keeps the original cause.
            LOGGER.error("Error while interacting with JDBC source. Error: " + e.getMessage(), e);
            throw new ConnectionException("Error while interacting with JDBC source. Error: " + e.getMessage(), e);
        }
        finally
        {
            // Closing goes result set, statement, connection, and each close error is swallowed so
            // the remaining resources are still closed.
            if (resultSet != null)
            {
                try
                {
                    resultSet.close();
                }
                catch (Exception e)
                {
                }
            }
            if (preparedStatement != null)
            {
                try
                {
                    preparedStatement.close();
                }
                catch (Exception e)
                {
                }
            }
            if (jdbcConnection != null)
            {
                try
                {
                    jdbcConnection.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        // For an update statement, or a handler that returns nothing, this is null.
        return result;
    }

    /**
     * Interface for handling results from a JDBC operation.
     *
     *
     * @param <T>
     */
    private interface ResultSetHandler<T>
    {
        /**
         * Called once per query with the open result set; the handler must read everything it
         * needs before returning.
         */
        T handleResultSet(ResultSet resultSet) throws SQLException;
    }

    private static class CountHandler implements ResultSetHandler<Object>
    {
        /**
         * Returns the first column of the first row as an Integer, or null when the query returned
         * no rows.
         */
        public Integer handleResultSet(ResultSet resultSet) throws SQLException
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try
            {
                oos = new ObjectOutputStream(baos);

                // load result set into the return array
                while (resultSet.next())
                {
                    try {
                        // A count query returns a single row, so the loop returns on its first
                        // pass.
                        Integer count = resultSet.getInt(1);
                        // will be first count found
                        return count;
                    } catch (Exception e) {
                        System.out.println("in CountHandler exception: " + e.getMessage());
                        throw new SQLException("Internal exception handling cache count", e);
                    }
                }
                return null;

            } catch (IOException e) {
                LOGGER.error("CountHandler.handleResultSet IOException: " + e.getMessage());
                return null;
            } finally {
                try {
                    oos.close();
                }
                catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Internal class that reads a JDBC result set and converts it into an array list.
     *
     *
     */
    private static class CacheHandler implements ResultSetHandler<Object>
    {
        /**
         * Builds a list with one inner list per row holding the key, the readable access text and
         * the deserialized value, in the order the query returned the rows.
         */
        public Object handleResultSet(ResultSet resultSet) throws SQLException
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;

            try
            {
                oos = new ObjectOutputStream(baos);

                ArrayList retArray = new ArrayList();

                // load result set into the return array
                while (resultSet.next())
                {
                    try {
                        ArrayList lineArray = new ArrayList();
                        String key = resultSet.getString(1);
                        // The numeric timestamp column is read but not kept; callers get only the
                        // readable text form.
                        resultSet.getLong(2);
                        String time = resultSet.getString(3);
                        
                        byte[] bytes = (byte[]) resultSet.getObject(4);
                        // A blob that cannot be deserialized becomes a null value in the row
                        // rather than an error.
                        Object obj = readSerializedObject(bytes);
                        lineArray.add(key);
                        lineArray.add(time);
                        lineArray.add(obj);
                        retArray.add(lineArray);
                    } catch (Exception e) {
                        LOGGER.error("CacheHandler exception: " + e.getMessage());
                        // Any other failure on a row aborts the whole read, and executeQuery
                        // reports it as a ConnectionException.
                        throw new SQLException("Internal exception handling cache", e);
                    }
                }
                // A query with no matching rows gives an empty list, which getFromDBCache treats
                // as a cache miss.
                return retArray;
                
            } catch (IOException e) {
                LOGGER.error("CacheHandler IOException: " + e.getMessage());
                return null;
            } finally {
                try {
                    oos.close();
                }
                catch (IOException e) {
                }
            }
        }

        /**
         * Returns null for any read failure, such as an unknown class or a corrupt stream, so one
         * bad value does not stop the others from loading.
         */
        private Object readSerializedObject(byte[] in) {
            Object result = null;
            ObjectInputStream ois = null;
            try {        
                ByteArrayInputStream bais = new ByteArrayInputStream(in);
                ois = new ObjectInputStream(bais);
                result = ois.readObject();                
            } catch (Exception e) {
                result = null;
            } finally {
                try {
                    ois.close();
                } catch (Throwable t1) {
                }
            }            
            return result;
        }
    }

    /**
     * Builds a fresh default configuration and does not read the settings file.
     */
    private QRCacheJdbcSourceProviderConfiguration getConfiguration()
    {
        return QRCacheJdbcSourceProviderConfiguration.createDefaultConfiguration();
    }

    /**
     * Reads the XML settings file with XStream, with a converter registered for encrypted property
     * strings; a missing file surfaces as an IOException, and parse errors from XStream surface as
     * runtime exceptions.
     */
    public static QRCacheJdbcSourceProviderConfiguration getConfig() throws IOException {
        try (InputStream inStream = new FileInputStream(new File(configFile))) {
            XStream xStream = new XStream();
            xStream.registerConverter(new EncryptedConfigurationPropertyStringSingleValueConverter());
            // The cast assumes the XML root maps to QRCacheJdbcSourceProviderConfiguration; any
            // other type throws ClassCastException.
            QRCacheJdbcSourceProviderConfiguration configuration = (QRCacheJdbcSourceProviderConfiguration) xStream.fromXML(inStream);
            return configuration;
        } catch (IOException e1) {
            throw e1;
        }
    }

    /**
     * Writes the configuration as XML with the same converter getConfig uses, so the file can be
     * read back; an existing file is overwritten.
     */
    public static void store(QRCacheJdbcSourceProviderConfiguration configuration) throws IOException
    {
        // The stream is closed by try-with-resources, and IO errors are passed on to the caller.
        try (FileOutputStream outStream = new FileOutputStream(new File(configFile))) {
            XStream xStream = new XStream();
            xStream.registerConverter(new EncryptedConfigurationPropertyStringSingleValueConverter());
            xStream.toXML(configuration, outStream);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Replaces the shared settings, so retention and the useDBCache switch change at once, while
     * the SQLite connection properties built at class load stay as they were.
     */
    public static String refresh() {
        try {
            serviceConfig = getConfig();
            LOGGER.info("serviceConfig=" + serviceConfig);
            return serviceConfig.toString();
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            // On a read failure the previous settings are kept and an empty string is returned.
            return "";
        }
    }

    /**
     * Serializes with standard Java serialization into a byte array; returns null if writing
     * fails, for example when an object inside the graph is not serializable.
     */
    public static byte[] getSerializedObject(Object s) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(s);
        } catch (IOException e) {
            LOGGER.error("Exception: " + e.getMessage(),e);
            // The finally block still runs and closes the stream before this null is returned.
            return null;
        } finally {
            try {
                oos.close();
            } catch (IOException e) {
            }
        }
        byte[] result = baos.toByteArray();
        
        LOGGER.debug("Object " + s.getClass().getSimpleName() + " written to byte[]: " + result.length);
        return result;
    }

    /*
     * Deserializes an object from a byte[]; returns null if it cannot be read.
    */
    public static Object readSerializedObject(byte[] in) {

        LOGGER.debug("with byte[] ");
        Object result = null;
        // The stream wrapper is created outside the try, so a null array throws instead of
        // returning null.
        ByteArrayInputStream bais = new ByteArrayInputStream(in);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bais);
            result = ois.readObject();
            
            LOGGER.debug("got object class/value=" + result.toString());
        } catch (Exception e) {
            // Any failure, including an unknown class or corrupt bytes, is logged and gives a null
            // result.
            LOGGER.error("cannot read seriealized object. Maybe unknown object class.");
            result = null;
        } finally {
            try {
                ois.close();
            } catch (Throwable t1) {
            }
        }
        return result;
    }

    /*
     * Return empty string on success & null on error
     */
    public static Object putInDBCache(String key, Instant accessTime, Object value) {
        // An empty string means success and null means failure; callers check for null.
        Object retval = "";
        
        // Null or empty keys are refused and nothing is written.
        if (key == null || key.equals("")) {
            LOGGER.error("key is null or empty string. Discarded as meaningless data.");
            return null;
        }

        Object ivalue = value;
        // A null value is stored as the string NULL, so a later lookup returns that string rather
        // than null.
        if (value == null) {
            LOGGER.error("putInDBCache value is null. key=" + key);
            ivalue = "NULL";
        }
        // Only Serializable values can go through getSerializedObject; anything else is refused
        // before touching the database.
        if (! (ivalue instanceof Serializable)) {
            LOGGER.error("###The object that is to be put into cache is NOT serializable.### object class=" + ivalue.getClass().getName() + " value.toString()=" + ivalue.toString());
            return null;
        }
     
        // The Instant is kept to millisecond precision, since Timestamp is built from epoch
        // milliseconds.
        long timestampMillis = accessTime.toEpochMilli();
        Timestamp timestamp = new Timestamp(timestampMillis);

        // Serialization happens before the database call, so the byte array is ready before the
        // upsert is attempted.
        byte[] dbValue = getSerializedObject(ivalue);
        
        try {
            LOGGER.debug("to call upsertCache: key=" + key + " with timestamp=" + timestamp + " and obj=" + ivalue.toString());
            // The upsert leaves an existing value unchanged and only moves its access time
            // forward; any database error turns the return value into null.
            new SqlUtil().upsertCache(key, timestamp, dbValue);
        } catch (Exception e) {
            retval = null;
        }
            
        return retval;
    }
    
    /**
     * Looks a key up and returns the deserialized value, or null on a miss, an error, or a value
     * that cannot be deserialized; this method does not update the access time.
     */
    public static Object getFromDBCache(String key) {
        Object result = null;
        
        try {            
            // Unlike the write paths, this call skips checkTables, so on a database without the
            // table the error is logged and null is returned.
            ArrayList retArray = (ArrayList) new SqlUtil().executeQuery(SELECT_STATEMENT, new CacheHandler(), key);

            // check result n-tuple (if any)
            if (retArray == null) {
                LOGGER.error("error for key=" + key);
            } else if (retArray.size() == 0) {
                LOGGER.debug("key was not in cache for " + key);
            } else { // should never be > 1 element
                // The key column is the primary key, so at most one row can match, and its third
                // element is the deserialized value.
                ArrayList one = (ArrayList) retArray.get(0);
                result = one.get(2);
            }
            LOGGER.info("(" + key + ") returning " + (result == null? "Null" : result.getClass().getName()));
        } catch (Exception e) {
            LOGGER.error("getFromDBCache", e);
            result = null;
        }

        return result;
    }

    /*
     * Remove the entry from the cache. Return the object still present in cache, or null if problem.
     */
    public static Object removeFromDBCache(String key) {
        try {    
            // The current value is read first so it can be returned; when the read gives null no
            // delete is run, so a row whose value cannot be deserialized stays in the table.
            Object rmd = getFromDBCache(key);
            if (rmd == null) {
                LOGGER.info(" for key=" +  key + " does not exist or something wrong.");
                return null;
            }
            LOGGER.info(" for key=" +  key + " . Previous value returned: " + rmd.toString());
            // Deletes by exact key match; any failure is logged and the method returns null.
            new SqlUtil().executeQuery(DELETEKEY_STMENT, null, key);
            return rmd;
            
        } catch (Exception e) {
            LOGGER.error("got exception for key=" +  key, e);
        }
        return null;
    }
    
    /*
     * Update the last access time of the entry to the current time.
     * Only the last access is kept.
     */
    public static void updateToDBCache(String key) throws MethodException, ConnectionException
    {
        // The new access time is the current system time, stored both as a Timestamp and as its
        // text form.
        long timestampMillis = System.currentTimeMillis();
        Timestamp timestamp = new Timestamp(timestampMillis);
        
        LOGGER.debug("to call updateCache stmt: key=" + key + " with timestamp=" +  timestamp);
        // Parameters follow the UPDATE placeholders: timestamp, text, then key. A key that is not
        // present updates no rows and raises no error.
        new SqlUtil().executeQuery(UPDATE_STATEMENT, null, timestamp, "" + timestamp, key);
    }
    
    /**
     * Remove all entries from dbcache
     *
     */
    public static int clearDBCache() {
        LOGGER.debug("in clearDBCache");
        // A single instance runs the table check, count, delete and vacuum in order, each on its
        // own connection.
        SqlUtil sta = new SqlUtil();
        try {
            sta.checkTables();
            // Counts rows with an access time at or before now, which is the number reported as
            // removed.
            Object cnt = sta.executeQuery(SELECT_TIMECOUNT, new CountHandler(),new Date().getTime());
            int count = 0;

            if (cnt != null)
                count = ((Integer) cnt).intValue();

        // execute purge query
            sta.executeQuery(TRUNCATE_STATEMENT, null);
            // Reclaims the file space freed by the delete; any failure along the way is logged and
            // 0 is returned.
            sta.executeQuery(VACUUM_STATEMENT, null);

            return count;
            
        } catch (Exception e) {
            LOGGER.error("clearDBCache", e);            
        }
        return 0;
    }

    /** 
     * Returns the size of the cache. 
     */
    public static int cacheSize() {
        // Creates the table if needed so a size check on a new database returns 0 instead of an
        // error.
        SqlUtil sta = new SqlUtil();
        try {
            sta.checkTables();
            // Counts only rows accessed at or before the current time, so a row stamped in the
            // future is not included.
            Object cnt = sta.executeQuery(SELECT_TIMECOUNT, new CountHandler(),new Date().getTime());
            int count = 0;

            if (cnt != null)
                count = ((Integer) cnt).intValue();
            return count;        
        } catch (Exception e) {
            LOGGER.error("cacheSize", e);            
        }
        return 0;
    }
   
    /*
     * Dump the cache ordered by access time. Return the filled arraylist.
     */
    public static ArrayList dumpDBCacheByTime() {
        // Returns null when the query fails, otherwise the rows in CacheHandler's three-element
        // form ordered by access time, oldest first.
        ArrayList retArray = null;
        try {
            retArray = (ArrayList) new SqlUtil().executeQuery(SELECT_ALL_TIMEORDER, new CacheHandler());
        } catch (Exception e) {
            LOGGER.error("in dumpDBCacheByTime", e);
        }
        return retArray;
    }
    
    /**
     * Same as the time-ordered dump, with rows sorted by key instead.
     */
    public static ArrayList dumpDBCacheByKey() {
        ArrayList retArray = null;
        try {
            retArray = (ArrayList) new SqlUtil().executeQuery(SELECT_ALL_KEYORDER, new CacheHandler());
        } catch (Exception e) {
            LOGGER.error("in dumpDBCacheByKey", e);
        }
        return retArray;
    }
 
    /**
     * Reads the settings file only if no settings are loaded yet; after the static block has run
     * they are always loaded, so the flag comes from memory.
     */
    public static boolean useDBCache() {
        try {
            if (serviceConfig == null)
                serviceConfig = getConfig();
        } catch (Exception e) {
            LOGGER.error("fetch error. " + e.getMessage());
        }
        // If loading failed, the default configuration decides whether the database cache is used.
        if (serviceConfig == null)
                serviceConfig = new QRCacheJdbcSourceProviderConfiguration();                        
        return serviceConfig.getUseDBCache();
    }
    

    /**
     * Create the config file and write it to its storage place.
     * Simple to be called from 'main'. Parameters are ok but not validated !!
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {

        // Command-line tool that writes the settings file; class loading has already run its
        // startup steps before this line.
        System.out.println("Creating Study.SqlUtil configuration file");

        QRCacheJdbcSourceProviderConfiguration cacheConfiguration = null;

        // did we get passed the parameters?
        if (args.length == 5)
        {
            // Exactly five arguments are expected in this order, for example 30 true NORMAL WAL
            // true; a non-numeric first argument throws NumberFormatException.
            int retentionPeriod = Integer.parseInt(args[0]);
            boolean useSharedCache = Boolean.parseBoolean(args[1]);
            String synchronousMode = args[2];
            String journalMode = args[3];
            // Boolean.parseBoolean gives true only for the text true in any case, so any other
            // word turns the option off.
            boolean useDBCache = Boolean.parseBoolean(args[4]);

            System.out.println("Creating configuration file from parameters");

            cacheConfiguration = new QRCacheJdbcSourceProviderConfiguration();
            cacheConfiguration.setRetentionPeriodDays(retentionPeriod);
            cacheConfiguration.setUseSharedCache(useSharedCache);
            cacheConfiguration.setSynchronousMode(synchronousMode);
            cacheConfiguration.setJournalMode(journalMode);
            cacheConfiguration.setUseDBCache(useDBCache);
        }
        else // else create default configuration
        {
            System.out.println("Creating default configuration.");
            System.out.println("Available parameters are: <retention period days> <use shared cache> <synchronous mode> <journal mode> <useDBcache>");
            // Any argument count other than five writes the default configuration instead.
            cacheConfiguration = QRCacheJdbcSourceProviderConfiguration.createDefaultConfiguration();
        }
        try
        {
            new SqlUtil();
            // Overwrites the settings file at the path resolved during class loading; write errors
            // are printed instead of being thrown.
            store(cacheConfiguration);
            System.out.println("Configuration file saved to '" + configFile + "'. Content: " + cacheConfiguration.toString());
        }
        catch (Exception ex)
        {
            System.out.println("Error: " + ex.getMessage());
        }
    }

}
