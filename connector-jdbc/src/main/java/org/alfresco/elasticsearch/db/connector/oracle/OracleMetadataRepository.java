package org.alfresco.elasticsearch.db.connector.oracle;

import org.alfresco.elasticsearch.db.connector.SqlMetadataRepository;
import org.alfresco.elasticsearch.db.connector.config.DatabaseProperties;
import org.springframework.jdbc.core.JdbcTemplate;

public class OracleMetadataRepository extends SqlMetadataRepository {

  /**
   * Creates an Oracle metadata repository.
   *
   * @param jdbcTemplate jdbc template to use for SQL queries
   */
  public OracleMetadataRepository(JdbcTemplate jdbcTemplate, DatabaseProperties databaseProperties) {
    super(jdbcTemplate, databaseProperties);
  }

  /**
   * Oracle node queries use fetch-based paging, replacing the node query builder the base
   * repository would otherwise supply.
   */
  @Override
  protected NodeQueryBuilder getNodeQueryBuilder() {
    return SqlNodeQueryBuilder.withFetchBasedPaging();
  }
}
