package org.alfresco.reindexing.config;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The reindexing settings under {@code alfresco.reindex}.
 */
@ConfigurationProperties(prefix = "alfresco.reindex")
@Getter
@Setter
@ToString
public class ReindexingCoreProperties
{
    /** The job to run once (reindexByDate, reindexByIds, reindexDlq); empty runs the continuous mode. */
    private String jobName;

    /** reindexByDate window, epoch ms, half-open [fromTime, toTime). */
    private Long fromTime;

    private Long toTime;

    /** reindexByIds: the database ids of the nodes to reindex. */
    private Set<Long> ids = new LinkedHashSet<>();

    /** Items per chunk (one write per chunk). */
    private int batchSize = 100;

    /** Nodes per page read from the database. */
    private int pageSize = 1000;

    /** Threads of a step; more than one runs chunks in parallel. */
    private int threads = 1;

    /** How often a failing chunk is retried before its items are skipped one by one. */
    private int retryLimit = 3;

    /** The first wait before a retry; each later one doubles it. */
    private long retryInitialIntervalMs = 500;

    private boolean metadataIndexingEnabled = true;

    private boolean pathIndexingEnabled = true;

    private boolean contentIndexingEnabled = true;

    /** skip: an unresolved type namespace skips the node; stop: it fails the step. */
    private String onUnresolvedNamespace = "skip";

    /** Namespace prefix to namespace URI. */
    private Map<String, String> namespacePrefixes = new LinkedHashMap<>();
}
