/*
 * Creates, fills and drops throw-away databases on a local PostgreSQL or MariaDB server for the
 * connector tests. create makes a randomly named database through an admin connection, runs the
 * server's stub schema script and optionally the FIXTURE script, and drops the database again if
 * that fails. The instance then gives the tests a JdbcTemplate, DatabaseProperties pointing at the
 * new database, and a repository built by DatabaseConfig. Callers must call drop once they are
 * done, because nothing removes the database automatically.
 */
package org.alfresco.elasticsearch.db.connector;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.alfresco.elasticsearch.db.connector.config.DatabaseConfig;
import org.alfresco.elasticsearch.db.connector.config.DatabaseProperties;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Test helper: a throw-away database on the local server, created with the stub schema of
 * ../stubs/schema and, if asked, the standard fixture below.
 */
final class TestDatabase {
    /**
     * The content-model namespace, the same URI as alf_namespace row 1 in the fixture.
     */
    static final String CM = "http://www.alfresco.org/model/content/1.0";

    /** A local server: its JDBC URL without a database, the database for admin statements, the user. */
    record Server(String name, String url, String adminDb, String user, String dropOption) {
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The PostgreSQL drop uses " with (force)" so that the drop succeeds even while connections
     * from the test's data sources are still open. MariaDB needs no option.
     */
    static final Server POSTGRESQL = new Server("postgresql", "jdbc:postgresql://127.0.0.1:5432/", "postgres", "postgres", " with (force)");
    /**
     * An empty admin database makes the admin URL end at the server's slash, so MariaDB statements
     * run without a default database.
     */
    static final Server MARIADB = new Server("mariadb", "jdbc:mariadb://127.0.0.1:3306/", "", "root", "");

    /*
     * Rows without a column list follow the column order of the stub schema.
     * Transactions commit at 500, 1000, 2000, 3000. Node 9 is in the archive store.
     * Primary tree: root(1) - folder(2) - doc(3); root - other(4), tag-root(5), category(8);
     * tag-root - tag(6, category "urgent"), subfolder(7, folder). Secondary: other -> doc, tag-root -> category.
     */
    private static final String FIXTURE = """
            insert into alf_namespace values
             (1, 'http://www.alfresco.org/model/content/1.0'), (2, 'http://www.alfresco.org/model/system/1.0');
            insert into alf_qname values
             (1, 2, 'store_root'), (2, 1, 'folder'), (3, 1, 'content'), (4, 1, 'category_root'), (5, 1, 'category'),
             (6, 1, 'name'), (7, 1, 'taggable'), (8, 1, 'titled'), (9, 1, 'auditable');
            insert into alf_store values (1, 'workspace', 'SpacesStore'), (2, 'archive', 'SpacesStore');
            insert into alf_transaction values (1, 500), (2, 1000), (3, 2000), (4, 3000);
            insert into alf_node (id, version, store_id, uuid, transaction_id, type_qname_id, acl_id) values
             (1, 1, 1, 'root', 2, 1, null), (2, 1, 1, 'folder', 2, 2, 1), (3, 1, 1, 'doc', 3, 3, 1),
             (4, 1, 1, 'other', 3, 2, null), (5, 1, 1, 'tag:tag-root', 2, 4, null), (6, 1, 1, 'tag', 4, 5, null),
             (7, 1, 1, 'subfolder', 4, 2, null), (8, 1, 1, 'category', 4, 5, null), (9, 1, 2, 'archived', 1, 3, null);
            update alf_node set audit_creator = 'alice', audit_created = '2024-01-15T10:20:30.123Z',
                                audit_modifier = 'bob', audit_modified = '2024-01-16T08:00:00Z' where id = 3;
            update alf_node set audit_modified = 'not-a-date' where id = 4;
            insert into alf_child_assoc values
             (1, 1, 1, 2, 1, 'folder', 'folder', true), (2, 1, 2, 3, 1, 'doc', 'doc.txt', true),
             (3, 1, 4, 3, 1, 'doc-link', 'doc.txt', false), (4, 1, 1, 4, 1, 'other', 'other', true),
             (5, 1, 1, 5, 1, 'tags', 'tags', true), (6, 1, 5, 6, 1, 'urgent', 'urgent', true),
             (7, 1, 5, 7, 1, 'subfolder', 'subfolder', true), (8, 1, 1, 8, 1, 'category', 'category', true),
             (9, 1, 5, 8, 1, 'category', 'linked', false);
            insert into alf_locale values (1, '.default');
            insert into alf_node_properties (node_id, qname_id, locale_id, list_index, actual_type_n, persisted_type_n,
                                             long_value, string_value) values
             (3, 6, 1, 0, 6, 6, null, 'doc.txt'),
             (3, 7, 1, 0, 12, 6, null, 'workspace://SpacesStore/tag'),
             (3, 7, 1, 1, 12, 6, null, 'workspace://SpacesStore/category'),
             (3, 3, 1, 0, 21, 3, 1, null);
            insert into alf_node_aspects values (3, 8), (3, 9);
            insert into alf_mimetype values (1, 'text/plain');
            insert into alf_encoding values (1, 'UTF-8');
            insert into alf_content_url values (1, 1234);
            insert into alf_content_data values (1, 1, 1, 1);
            insert into alf_access_control_list values (1);
            insert into alf_authority values (1, 'GROUP_EVERYONE'), (2, 'bob');
            insert into alf_access_control_entry values (1, 1, true), (2, 2, false);
            insert into alf_acl_member values (1, 1), (1, 2);
            """;

    final Server server;
    final String url;
    final DriverManagerDataSource dataSource;
    final JdbcTemplate jdbc;
    private final String name;

    /**
     * Both data sources use an empty password, so the local servers must accept these users
     * without one.
     */
    private TestDatabase(Server server, String name) {
        this.server = server;
        this.name = name;
        this.url = server.url() + name;
        this.dataSource = new DriverManagerDataSource(url, server.user(), "");
        this.jdbc = new JdbcTemplate(dataSource);
    }

    static TestDatabase create(Server server, boolean withFixture) {
        // Twelve hex characters of a random UUID keep concurrent test runs on the same server from
        // picking the same database name.
        String name = "connector_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        admin(server).execute("create database " + name);
        TestDatabase db = new TestDatabase(server, name);
        try {
            ResourceDatabasePopulator populator = new ResourceDatabasePopulator(
                    new FileSystemResource("../stubs/schema/" + server.name() + ".sql"));
            if (withFixture) {
                populator.addScript(new ByteArrayResource(FIXTURE.getBytes(StandardCharsets.UTF_8)));
            }
            // The schema runs before the fixture because the fixture script is added to the
            // populator after it.
            populator.execute(db.dataSource);
            return db;
        } catch (RuntimeException e) {
            db.drop();
            throw e;
        }
    }

    /** What the application binds with @Value, set through the setters. */
    DatabaseProperties properties() {
        // The JDBC URL lets DatabaseProperties detect the database type. The cache settings are
        // 100 entries and 60 seconds, and the caching test overrides the timeout.
        DatabaseProperties properties = new DatabaseProperties();
        properties.setJdbcUrl(url);
        properties.setCacheSize(100);
        properties.setCacheTimeoutSeconds(60);
        return properties;
    }

    /**
     * Each call builds a new repository from fresh properties, so nothing is shared between
     * callers.
     */
    AlfrescoMetadataRepository repository() {
        return DatabaseConfig.createDbSpecificRepo(jdbc, properties());
    }

    void drop() {
        // The name is concatenated into the SQL, which works because create only ever produces
        // letters, digits and underscores.
        admin(server).execute("drop database " + name + server.dropOption());
    }

    private static JdbcTemplate admin(Server server) {
        // Opens a new admin data source on every call instead of keeping one.
        return new JdbcTemplate(new DriverManagerDataSource(server.url() + server.adminDb(), server.user(), ""));
    }
}
