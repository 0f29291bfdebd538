package org.alfresco.elasticsearch.batchindexing.observability;

/**
 * Hook interface notified around continuous reindex cycle and job boundaries.
 *
 * <p>Default no-op methods so implementations only override the hooks they care about.
 */
public interface ReindexCycleListener {

    /**
     * Fired when a reindex cycle starts.
     */
    default void onCycleStart() {
    }

    /**
     * Fired when a reindex cycle ends.
     */
    default void onCycleEnd() {
    }

    /**
     * Fired when a job execution starts.
     */
    default void onJobStart() {
    }

    /**
     * Fired when a job execution succeeds.
     */
    default void onJobSuccess() {
    }

    /**
     * Fired when a job execution ends, regardless of outcome.
     */
    default void onJobEnd() {
    }
}
