package org.alfresco.elasticsearch.db.connector.sqlserver;

import org.alfresco.elasticsearch.db.connector.SqlMetadataRepository;
import org.alfresco.elasticsearch.db.connector.config.DatabaseProperties;
import org.springframework.jdbc.core.JdbcTemplate;

public class SqlServerMetadataRepository extends SqlMetadataRepository {

  /**
   * Creates a SQL Server metadata repository.
   *
   * @param jdbcTemplate jdbc template to use for SQL queries
   */
  public SqlServerMetadataRepository(JdbcTemplate jdbcTemplate, DatabaseProperties databaseProperties) {
    super(jdbcTemplate, databaseProperties);
  }

  /**
   * SQL Server node queries use fetch-based paging, replacing the node query builder the base
   * repository would otherwise supply.
   */
  @Override
  protected NodeQueryBuilder getNodeQueryBuilder() {
    return SqlNodeQueryBuilder.withFetchBasedPaging();
  }
}
