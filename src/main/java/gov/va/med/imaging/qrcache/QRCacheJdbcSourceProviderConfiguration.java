/*
 * Holds five cache settings whose defaults are set where the fields are declared, so both the
 * constructor and createDefaultConfiguration give 30 days, no shared cache, NORMAL synchronous
 * mode, WAL journal mode and the database cache on. Setters store values as given with no checks.
 * toString prints every field in a fixed layout.
 */
package gov.va.med.imaging.qrcache;

/**
 * Settings of the DICOM C-FIND results cache, written to and read from QRCache.config by XStream.
 * A new instance holds the defaults.
 */
public class QRCacheJdbcSourceProviderConfiguration
{
    /**
     * Kept as any int, so zero or negative day counts pass through unchanged.
     */
    private int retentionPeriodDays = 30;
    private boolean useSharedCache = false;
    /**
     * Kept as free text; nothing here limits it to known mode names.
     */
    private String synchronousMode = "NORMAL";
    private String journalMode = "WAL";
    private boolean useDBCache = true;

    public QRCacheJdbcSourceProviderConfiguration()
    {
    }

    public static QRCacheJdbcSourceProviderConfiguration createDefaultConfiguration()
    {
        return new QRCacheJdbcSourceProviderConfiguration();
    }

    public int getRetentionPeriodDays()
    {
        return retentionPeriodDays;
    }

    public void setRetentionPeriodDays(int retentionPeriodDays)
    {
        this.retentionPeriodDays = retentionPeriodDays;
    }

    public void setUseSharedCache(boolean useSharedCache)
    {
        this.useSharedCache = useSharedCache;
    }

    public String getSynchronousMode()
    {
        return synchronousMode;
    }

    public void setSynchronousMode(String synchronousMode)
    {
        this.synchronousMode = synchronousMode;
    }

    public String getJournalMode()
    {
        return journalMode;
    }

    public void setJournalMode(String journalMode)
    {
        this.journalMode = journalMode;
    }

    public boolean getUseDBCache()
    {
        return useDBCache;
    }

    public void setUseDBCache(boolean useDBCache)
    {
        this.useDBCache = useDBCache;
    }

    @Override
    public String toString()
    {
        // SqlUtilTest compares this text exactly, so changing its wording or field order breaks
        // those tests.
        return "QRCacheJdbcSourceProviderConfiguration [retentionPeriodDays=" + retentionPeriodDays
            + ", useSharedCache=" + useSharedCache + ", synchronousMode=" + synchronousMode
            + ", journalMode=" + journalMode + ", useDBCache=" + useDBCache + "]";
    }
}
