/*
 * Holds the connector's database settings, injected from Spring properties, and decides which
 * database type to use. An explicitly set type wins; otherwise getDatabaseType matches the JDBC
 * URL against each type's prefix, and fails unless exactly one type matches.
 */
package org.alfresco.elasticsearch.db.connector.config;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;

public class DatabaseProperties
{
    @Value("${alfresco.reindex.pathCacheSize}")
    private int cacheSize;

    @Value("${alfresco.cache.timeout.seconds:0}")
    private int cacheTimeoutSeconds;

    /**
     * Defaults to 1000 both through the placeholder default and the field initializer.
     */
    @Value("${alfresco.reindex.whereInClauseLimit:1000}")
    private int whereInClauseLimit = 1000;

    /**
     * The JDBC url used to autodetect the database type when it is not set explicitly.
     */
    @Value("${spring.datasource.url}")
    private String jdbcUrl;

    @Value("${alfresco.dbType:}")
    private DbType dbType;

    public int getCacheSize()
    {
        return cacheSize;
    }

    public void setCacheSize(final int cacheSize)
    {
        this.cacheSize = cacheSize;
    }

    public int getCacheTimeoutSeconds()
    {
        return cacheTimeoutSeconds;
    }

    public void setCacheTimeoutSeconds(final int cacheTimeoutSeconds)
    {
        this.cacheTimeoutSeconds = cacheTimeoutSeconds;
    }

    public String getJdbcUrl()
    {
        return jdbcUrl;
    }

    public void setJdbcUrl(final String jdbcUrl)
    {
        this.jdbcUrl = jdbcUrl;
    }

    public int getWhereInClauseLimit() {
        return whereInClauseLimit;
    }

    public void setWhereInClauseLimit(final int whereInClauseLimit) {
        this.whereInClauseLimit = whereInClauseLimit;
    }

    public void setDbType(final DbType dbType) {
        this.dbType = dbType;
    }

    public DbType getDatabaseType()
    {
        // Autodetection runs on every call while no type is set, so a later change to jdbcUrl
        // changes the result.
        return Optional.ofNullable(dbType).orElseGet(this::autodetectDbType);
    }

    private DbType autodetectDbType()
    {
        // @formatter:off
        final String urlToCheck = Optional.ofNullable(jdbcUrl)
                .map(String::trim)
                .map(String::toLowerCase)
                .orElse("");

        final List<DbType> matching = Stream.of(DbType.values())
                .filter(t -> urlToCheck.startsWith(t.getDefaultJdbcPrefix()))
                .collect(Collectors.toUnmodifiableList());
        // @formatter:on

        if (matching.size() == 1)
        {
            return matching.get(0);
        }
        else if (matching.size() > 1)
        {
            throw new IllegalStateException("More than one database type have been detected.");
        }
        else
        {
            // Reached when the URL is null or blank, because "" starts with none of the prefixes,
            // or when no known prefix matches.
            throw new UnsupportedOperationException("Couldn't autodetect the database type. "
                    + "Try changing the jdbc url or override the type to disable auto-detection.");
        }
    }

    /**
     * Each constant carries the lower-case JDBC URL prefix that autodetectDbType matches against.
     */
    enum DbType
    {
        postgresql("jdbc:postgresql:"),
        mysql("jdbc:mysql:"),
        mariadb("jdbc:mariadb:"),
        sqlserver("jdbc:sqlserver:"),
        oracle("jdbc:oracle:");

        private final String defaultJdbcPrefix;

        DbType(final String defaultJdbcPrefix)
        {
            this.defaultJdbcPrefix = defaultJdbcPrefix;
        }

        public String getDefaultJdbcPrefix()
        {
            return defaultJdbcPrefix;
        }
    }
}
