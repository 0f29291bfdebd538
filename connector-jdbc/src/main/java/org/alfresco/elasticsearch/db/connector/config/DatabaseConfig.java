package org.alfresco.elasticsearch.db.connector.config;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.MetadataRepositoryCachingDecorator;
import org.alfresco.elasticsearch.db.connector.MetadataRepositoryTransactionDecorator;
import org.alfresco.elasticsearch.db.connector.SqlMetadataRepository;
import org.alfresco.elasticsearch.db.connector.oracle.OracleMetadataRepository;
import org.alfresco.elasticsearch.db.connector.postgres.PostgresMetadataRepository;
import org.alfresco.elasticsearch.db.connector.sqlserver.SqlServerMetadataRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class DatabaseConfig
{
    /**
     * The DB-specific repository is wrapped first in the transaction decorator and then in the
     * caching decorator. Because caching is outermost, a cache hit never opens a transaction.
     */
    @Bean
    public AlfrescoMetadataRepository metadataRepository(final JdbcTemplate jdbcTemplate,
            final TransactionTemplate transactionTemplate, final DatabaseProperties databaseProperties)
    {
        // Create an instance of DB specific metadata extractor.
        AlfrescoMetadataRepository dbSpecificRepo = createDbSpecificRepo(jdbcTemplate, databaseProperties);

        // Wrap instance in transactional wrapper that will open transactions for all its methods.
        dbSpecificRepo = new MetadataRepositoryTransactionDecorator(dbSpecificRepo, transactionTemplate);

        // Wrap in a caching decorator.
        dbSpecificRepo = new MetadataRepositoryCachingDecorator(dbSpecificRepo, databaseProperties);

        return dbSpecificRepo;
    }

    @Bean
    public DatabaseProperties databaseProperties()
    {
        return new DatabaseProperties();
    }

    /**
     * Creates a database-specific implementation of {@link AlfrescoMetadataRepository} interface.
     *
     * @param jdbcTemplate Spring JDBC template instance for database communication.
     * @param databaseProperties The database-specific configuration.
     * @return A metadata repository instance.
     * @throws UnsupportedOperationException When the database type cannot be identified.
     */
    public static AlfrescoMetadataRepository createDbSpecificRepo(final JdbcTemplate jdbcTemplate,
            final DatabaseProperties databaseProperties)
    {
        final DatabaseProperties.DbType dbType = databaseProperties.getDatabaseType();
        switch (dbType)
        {
            // MySQL and MariaDB both use the base class's LIMIT/OFFSET paging.
            case mysql:
            case mariadb:
                return new SqlMetadataRepository(jdbcTemplate, databaseProperties);
            case postgresql:
                return new PostgresMetadataRepository(jdbcTemplate, databaseProperties);
            case sqlserver:
                return new SqlServerMetadataRepository(jdbcTemplate, databaseProperties);
            case oracle:
                return new OracleMetadataRepository(jdbcTemplate, databaseProperties);
            // getDatabaseType either returns a constant or throws, so this branch is reached only
            // for a constant without a case above.
            default: throw new UnsupportedOperationException("Couldn't instantiate the repository for the " + dbType);
        }
    }
}
