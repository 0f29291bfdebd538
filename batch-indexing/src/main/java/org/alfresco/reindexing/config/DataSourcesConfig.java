/*
 * Builds the JDBC setup for the repository database. The spring.datasource properties feed one
 * DataSource, which backs the JdbcTemplate and the transaction manager, and a TransactionTemplate
 * wraps that manager. Because both share that one DataSource, JdbcTemplate calls made inside a
 * TransactionTemplate callback on the same thread join its transaction.
 */
package org.alfresco.reindexing.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.autoconfigure.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The repository database, from {@code spring.datasource.*}.
 */
@Configuration
public class DataSourcesConfig
{
    @Bean
    @ConfigurationProperties("spring.datasource")
    public DataSourceProperties dataSourceProperties()
    {
        return new DataSourceProperties();
    }

    @Bean
    public DataSource dataSource(final DataSourceProperties dataSourceProperties)
    {
        return dataSourceProperties.initializeDataSourceBuilder().build();
    }

    @Bean
    public JdbcTemplate jdbcTemplate(final DataSource dataSource)
    {
        return new JdbcTemplate(dataSource);
    }

    /**
     * Marked primary so that any injection of PlatformTransactionManager by type resolves to this
     * one when several are defined.
     */
    @Bean
    @Primary
    public PlatformTransactionManager batchTransactionManager(final DataSource dataSource)
    {
        return new DataSourceTransactionManager(dataSource);
    }

    /**
     * The qualifier names the bean method above, so this template runs its callbacks in
     * transactions on the repository DataSource.
     */
    @Bean
    public TransactionTemplate transactionTemplate(
            @Qualifier("batchTransactionManager") final PlatformTransactionManager batchTransactionManager)
    {
        return new TransactionTemplate(batchTransactionManager);
    }
}
