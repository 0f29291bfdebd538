/*
 * Postgres metadata repository that reuses the shared SQL repository and only changes how the
 * primary-association filter is written, as a comparison on a boolean column.
 */
package org.alfresco.elasticsearch.db.connector.postgres;

import java.util.Set;

import org.alfresco.elasticsearch.db.connector.ParentChildAssociationOrdinality;
import org.alfresco.elasticsearch.db.connector.SqlMetadataRepository;
import org.alfresco.elasticsearch.db.connector.config.DatabaseProperties;
import org.springframework.jdbc.core.JdbcTemplate;

/** Postgres specific class for indexing metadata. */
public class PostgresMetadataRepository extends SqlMetadataRepository {

  /**
   * Creates a Postgres metadata repository.
   *
   * @param jdbcTemplate jdbc template to use for SQL queries
   */
  public PostgresMetadataRepository(JdbcTemplate jdbcTemplate, DatabaseProperties databaseProperties) {
    super(jdbcTemplate, databaseProperties);
  }

  @Override
  protected String makePrimaryAssociationClause(String alias, Set<ParentChildAssociationOrdinality> ordinalities) {
    // Set equality compares contents, so only a set holding exactly PRIMARY matches here.
    if (ordinalities.equals(Set.of(ParentChildAssociationOrdinality.PRIMARY))) {
      // With alias "a" this yields "and a.is_primary = true".
      return "and %s.is_primary = true".formatted(alias);
    } else if (ordinalities.equals(Set.of(ParentChildAssociationOrdinality.SECONDARY))) {
      return "and %s.is_primary = false".formatted(alias);
    }

    // A set holding both ordinalities, or an empty set, adds no condition.
    return "";
  }
}
