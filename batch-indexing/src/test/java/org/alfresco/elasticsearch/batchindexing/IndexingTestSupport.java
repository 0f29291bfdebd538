/*
 * Base class for tests that run the whole program against a real PostgreSQL server and a real
 * OpenSearch cluster. Each instance takes an eight-character random suffix. The suffix names its
 * own database and its node, dead-letter and state indexes, so tests don't see each other's data.
 * createDatabase must run first because it sets db, which every fixture helper writes through.
 * Then start boots the program pointed at those names, launch runs a job, and document reads
 * results back. cleanUp deletes the indexes, closes every started context and drops the database.
 * The qname and namespace constants match the rows createDatabase inserts.
 */
package org.alfresco.elasticsearch.batchindexing;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.alfresco.reindexing.config.ReindexingCoreProperties;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.batch.core.job.Job;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Runs the program against the real stand-ins: a PostgreSQL database of its own made from
 * stubs/schema/postgresql.sql, OpenSearch on 127.0.0.1:9200 with indexes of its own, and the
 * text-content stand-in on 127.0.0.1:8081 serving {@link #TEXT_DIR}.
 */
public abstract class IndexingTestSupport
{
    protected static final String SYS = "http://www.alfresco.org/model/system/1.0";
    protected static final String CM = "http://www.alfresco.org/model/content/1.0";
    protected static final String APP = "http://www.alfresco.org/model/application/1.0";
    /**
     * Relative to the working directory; content() writes a <nodeId>.txt file here for the
     * text-content service.
     */
    protected static final Path TEXT_DIR = Path.of("target/text-content");

    // qname ids of the fixture
    protected static final long DELETED = 1, FOLDER = 2, CONTENT = 3, NAME = 4, TITLE = 5, CATEGORY = 6,
            CATEGORIES = 7, TAGGABLE = 8, CONTAINS = 9, CASCADE_TX = 10, TITLED = 11, CONTENT_PROP = 12,
            SUBCATEGORIES = 13, UNKNOWN_TYPE = 14;
    // namespace ids
    protected static final long NS_SYS = 1, NS_CM = 2, NS_APP = 3, NS_UNKNOWN = 4;

    /**
     * The first eight characters of a UUID string are lowercase hex with no hyphen, so the names
     * built from the suffix are valid index names and, with the "bi_" prefix, an unquoted database
     * identifier.
     */
    protected final String suffix = UUID.randomUUID().toString().substring(0, 8);
    protected final String indexName = "nodes-" + suffix;
    protected final String dlqIndexName = "dlq-" + suffix;
    protected final String stateIndexName = "state-" + suffix;
    private final String databaseName = "bi_" + suffix;
    /**
     * Connects to the postgres maintenance database, because the test database doesn't exist yet
     * at create time and must not be the connection's own database at drop time.
     */
    private final JdbcTemplate admin = new JdbcTemplate(dataSource("postgres"));
    /**
     * Null until createDatabase runs.
     */
    protected JdbcTemplate db;
    /**
     * Every context start() creates, so cleanUp can close them all and borrow the first one's
     * client.
     */
    private final List<ConfigurableApplicationContext> contexts = new ArrayList<>();

    private static DriverManagerDataSource dataSource(String database)
    {
        return new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "");
    }

    /** Creates the database with the stub schema and the fixture's namespaces, qnames and store. */
    protected void createDatabase() throws Exception
    {
        admin.execute("create database " + databaseName);
        db = new JdbcTemplate(dataSource(databaseName));
        // The schema path is relative to the working directory, one level up.
        db.execute(Files.readString(Path.of("../stubs/schema/postgresql.sql")));
        // Store 1 (workspace/SpacesStore) is the store every node() row uses.
        db.update("insert into alf_store values (1, 'workspace', 'SpacesStore'), (2, 'archive', 'SpacesStore')");
        // Locale 1 is the locale every property row refers to.
        db.update("insert into alf_locale values (1, '.default')");
        // Namespace 4 is the one DeadLetterTest maps to the prefix ex.
        db.update("insert into alf_namespace values (?, ?), (?, ?), (?, ?), (?, 'http://example.com/unmapped')",
                NS_SYS, SYS, NS_CM, CM, NS_APP, APP, NS_UNKNOWN);
        // Rows are (id, namespace id, local name) in the same order as the constants. Ids 3 and 12
        // share the local name content: one is used as a type, the other as the content property.
        db.update("insert into alf_qname values (1, 1, 'deleted'), (2, 2, 'folder'), (3, 2, 'content'), (4, 2, 'name'),"
                + " (5, 2, 'title'), (6, 2, 'category'), (7, 2, 'categories'), (8, 2, 'taggable'), (9, 2, 'contains'),"
                + " (10, 1, 'cascadeTx'), (11, 2, 'titled'), (12, 2, 'content'), (13, 2, 'subcategories'), (14, 4, 'thing')");
        db.update("insert into alf_mimetype values (1, 'text/plain')");
        db.update("insert into alf_encoding values (1, 'UTF-8')");
    }

    protected void transaction(long id, long commitTimeMs)
    {
        db.update("insert into alf_transaction values (?, ?)", id, commitTimeMs);
    }

    /** A node in workspace://SpacesStore with its cm:name. */
    protected void node(long id, String uuid, long typeQnameId, long transactionId, String name)
    {
        db.update("insert into alf_node (id, version, store_id, uuid, transaction_id, type_qname_id, audit_creator,"
                + " audit_created) values (?, 1, 1, ?, ?, ?, 'admin', '2024-01-15T10:20:30.123Z')",
                id, uuid, transactionId, typeQnameId);
        // A null name leaves the node without a cm:name row.
        if (name != null)
        {
            stringProperty(id, NAME, -1, 6, name);
        }
    }

    /** A string-persisted property row; actualType 6 is d:text, 12 d:noderef. */
    protected void stringProperty(long nodeId, long qnameId, int listIndex, int actualType, String value)
    {
        // Every value is stored as a string (persisted type 6) with locale 1. ReindexJobsTest uses
        // list indexes 0 and 1 to give cm:title two values.
        db.update("insert into alf_node_properties (node_id, qname_id, locale_id, list_index, actual_type_n,"
                + " persisted_type_n, string_value) values (?, ?, 1, ?, ?, 6, ?)", nodeId, qnameId, listIndex, actualType, value);
    }

    protected void childAssoc(long id, long parentId, long childId, long nsId, String localName, boolean primary)
    {
        // Positional insert: the second column is fixed at 1, and localName is passed for two
        // columns.
        db.update("insert into alf_child_assoc values (?, 1, ?, ?, ?, ?, ?, ?)", id, parentId, childId, nsId, localName,
                localName, primary);
    }

    protected void aspect(long nodeId, long qnameId)
    {
        db.update("insert into alf_node_aspects values (?, ?)", nodeId, qnameId);
    }

    /** Content data of a node (cm:content as a content data id property) with its text for the stand-in. */
    protected void content(long nodeId, long contentDataId, long size, String text) throws Exception
    {
        // The content URL row and the content data row share the id contentDataId. The data row
        // points to the URL row of that id.
        db.update("insert into alf_content_url values (?, ?)", contentDataId, size);
        db.update("insert into alf_content_data values (?, ?, 1, 1)", contentDataId, contentDataId);
        // The cm:content property (qname 12) holds the content data id in long_value.
        db.update("insert into alf_node_properties (node_id, qname_id, locale_id, list_index, actual_type_n,"
                + " persisted_type_n, long_value) values (?, ?, 1, -1, 21, 3, ?)", nodeId, CONTENT_PROP, contentDataId);
        // Null text writes no file, so the text-content service answers 404 for this node.
        if (text != null)
        {
            Files.createDirectories(TEXT_DIR);
            Files.writeString(TEXT_DIR.resolve(nodeId + ".txt"), text);
        }
    }

    /** Starts the program with its own database and indexes; with no job name, continuous mode does not start cycles. */
    protected ConfigurableApplicationContext start(String... arguments)
    {
        // Defaults in insertion order, so an argument with the same key replaces its value in
        // place. Map.of takes at most ten pairs, and nine are used here. A page and batch size of
        // 2 make even small fixtures span several pages.
        Map<String, String> settings = new LinkedHashMap<>(Map.of(
                "--spring.datasource.url", "jdbc:postgresql://127.0.0.1:5432/" + databaseName,
                "--alfresco.elasticsearch.indexName", indexName,
                "--alfresco.reindex.dead-letter.indexName", dlqIndexName,
                "--alfresco.reindex.continuous.watermarkIndexName", stateIndexName,
                "--alfresco.reindex.continuous.autoStart", "false",
                "--alfresco.reindex.pageSize", "2",
                "--alfresco.reindex.batchSize", "2",
                "--alfresco.reindex.retryInitialIntervalMs", "10",
                "--alfresco.reindex.prometheusScrapeIntervalSeconds", "0"));
        for (String argument : arguments)
        {
            // Splits at the first '='; for example, "--alfresco.reindex.ids=104,103" gives the key
            // "--alfresco.reindex.ids" and the value "104,103". Any later '=' stays in the value.
            // An argument without '=' throws StringIndexOutOfBoundsException.
            settings.put(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
        }
        // No web server. The map is turned back into key=value command-line arguments.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(BatchIndexingApp.class)
                .web(WebApplicationType.NONE)
                .run(settings.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new));
        contexts.add(context);
        return context;
    }

    /** Runs a job as the one-shot runner does; returns its exit code. */
    protected int launch(ConfigurableApplicationContext context, String jobName) throws Exception
    {
        // Builds a OneShotJobRunner from the context's properties, JobLauncher and every Job bean,
        // then launches by name. An unknown name throws IllegalStateException listing the known
        // jobs.
        return new OneShotJobRunner(context.getBean(ReindexingCoreProperties.class),
                context, context.getBean(JobLauncher.class),
                List.copyOf(context.getBeansOfType(Job.class).values())).launch(jobName);
    }

    /** The stored document, or null. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> document(ConfigurableApplicationContext context, String index, String id) throws Exception
    {
        OpenSearchClient client = context.getBean(OpenSearchClient.class);
        client.indices().refresh(r -> r.index(index));
        // Reads the raw source as a map, so tests check field names exactly as stored, such as
        // cm%3Atitle.
        var response = client.get(g -> g.index(index).id(id), Map.class);
        return response.found() ? response.source() : null;
    }

    /** Closes the contexts, drops the database and deletes the indexes. */
    protected void cleanUp() throws Exception
    {
        // The client comes from the first context, so index deletion is skipped when no context
        // was started.
        if (!contexts.isEmpty())
        {
            OpenSearchClient client = contexts.get(0).getBean(OpenSearchClient.class);
            // ignoreUnavailable keeps a missing index from failing cleanup, for example the
            // dead-letter index when the queue is off.
            client.indices().delete(d -> d.index(List.of(indexName, dlqIndexName, stateIndexName)).ignoreUnavailable(true));
            client.indices().deleteIndexTemplate(d -> d.name(indexName));
        }
        // The contexts are closed only after their client has been used for the deletes.
        contexts.forEach(ConfigurableApplicationContext::close);
        // with (force) ends open connections, such as db's, so the drop doesn't fail on them.
        admin.execute("drop database if exists " + databaseName + " with (force)");
    }
}
