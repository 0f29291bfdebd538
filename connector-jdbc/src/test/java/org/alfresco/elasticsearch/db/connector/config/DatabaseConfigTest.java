/*
 * Covers how DatabaseProperties picks the database type, from the JDBC URL or from an explicit
 * setting, and which repository class createDbSpecificRepo builds for each type. It also checks
 * the paging SQL of the SQL Server and Oracle repositories, without a database, by swapping in a
 * mocked NamedParameterJdbcTemplate and capturing the single query it receives.
 */
package org.alfresco.elasticsearch.db.connector.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.Map;
import java.util.Set;

import org.alfresco.elasticsearch.db.connector.JdbcMetadataRepository;
import org.alfresco.elasticsearch.db.connector.NodeParams;
import org.alfresco.elasticsearch.db.connector.oracle.OracleMetadataRepository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.ArgumentCaptor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/** The database type taken from the JDBC URL, the repository chosen for it, and the paging SQL of SQL Server and Oracle. */
class DatabaseConfigTest {
    /**
     * The first URL has a leading space and mixed case, and is still detected as postgresql, so
     * detection tolerates both.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "' JDBC:PostgreSQL://h/r'  | postgresql | PostgresMetadataRepository",
            "jdbc:mariadb://h/r        | mariadb    | SqlMetadataRepository",
            "jdbc:sqlserver://h        | sqlserver  | SqlServerMetadataRepository",
            "jdbc:oracle:thin:@h:1/r   | oracle     | OracleMetadataRepository"})
    void databaseTypeIsDetectedFromTheJdbcUrl(String url, DatabaseProperties.DbType type, String repositoryClass) {
        DatabaseProperties properties = properties(url);
        assertThat(properties.getDatabaseType()).isEqualTo(type);
        // Matching on the simple class name avoids importing the database-specific classes.
        assertThat(DatabaseConfig.createDbSpecificRepo(new JdbcTemplate(), properties).getClass().getSimpleName())
                .isEqualTo(repositoryClass);
    }

    @Test
    void explicitTypeWinsAndAnUnknownUrlIsRejected() {
        DatabaseProperties explicit = properties("jdbc:postgresql://h/r");
        // The explicit type overrides the postgresql URL, so an Oracle repository is built.
        explicit.setDbType(DatabaseProperties.DbType.oracle);
        assertThat(DatabaseConfig.createDbSpecificRepo(new JdbcTemplate(), explicit)).isInstanceOf(OracleMetadataRepository.class);

        // A recognised JDBC URL of an unsupported database is rejected when the repository is
        // created.
        assertThatThrownBy(() -> DatabaseConfig.createDbSpecificRepo(new JdbcTemplate(), properties("jdbc:h2:mem:r")))
                .isInstanceOf(UnsupportedOperationException.class);
        // With no URL and no explicit type, asking for the type itself throws.
        assertThatThrownBy(() -> properties(null).getDatabaseType()).isInstanceOf(UnsupportedOperationException.class);
    }

    @ParameterizedTest
    @ValueSource(strings = {"jdbc:sqlserver://h", "jdbc:oracle:thin:@h:1/r"})
    @SuppressWarnings("unchecked")
    void sqlServerAndOracleNodeQueriesPageWithOffsetFetch(String url) {
        var repository = (JdbcMetadataRepository) DatabaseConfig.createDbSpecificRepo(new JdbcTemplate(), properties(url));
        NamedParameterJdbcTemplate jdbc = mock(NamedParameterJdbcTemplate.class);
        // The mock replaces the repository's own template, so the query is recorded instead of
        // run.
        repository.setJdbcTemplate(jdbc);

        // Page 2 with size 50 gives offset 2 × 50 = 100 and limit 50, as the parameter map below
        // expects.
        repository.getAlfrescoNodes(NodeParams.searchByIds(Set.of(7L)).withPaging(2, 50));

        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Map<String, ?>> params = ArgumentCaptor.forClass(Map.class);
        verify(jdbc).query(sql.capture(), params.capture(), any(RowMapper.class));
        // Whitespace is collapsed so that only the SQL text is compared, not its line breaks or
        // indentation.
        assertThat(sql.getValue().replaceAll("\\s+", " ").trim())
                .endsWith("and an.id in (:ids) order by an.id OFFSET :offset ROWS FETCH NEXT :limit ROWS ONLY");
        assertThat(params.getValue()).isEqualTo(Map.of("ids", Set.of(7L), "offset", 100, "limit", 50));
    }

    /**
     * Only the URL and cache size are set, which is enough for type detection and for building the
     * repository.
     */
    private static DatabaseProperties properties(String url) {
        DatabaseProperties properties = new DatabaseProperties();
        properties.setJdbcUrl(url);
        properties.setCacheSize(100);
        return properties;
    }
}
