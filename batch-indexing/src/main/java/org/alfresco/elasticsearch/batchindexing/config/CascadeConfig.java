/*
 * Creates the cascade beans that share state: one `CascadeSourceStash` instance is injected into
 * both the collector writer and the sweep service. The collector fills the stash while chunks are
 * written, and the sweep service later drains it through the rename and category-delete services.
 * All of these beans are created even when the cascade is disabled. The enabled flag only controls
 * whether the collector joins the composite writer.
 */
package org.alfresco.elasticsearch.batchindexing.config;

import org.alfresco.elasticsearch.batchindexing.cascade.CascadeCollectorWriter;
import org.alfresco.elasticsearch.batchindexing.cascade.CascadeSourceStash;
import org.alfresco.elasticsearch.batchindexing.cascade.CascadeSweepService;
import org.alfresco.elasticsearch.batchindexing.cascade.CategoryDeleteCascadeService;
import org.alfresco.elasticsearch.batchindexing.cascade.RenameCascadeService;
import org.alfresco.elasticsearch.batchindexing.cascade.SourceDocLookup;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the cascade-reindexing pipeline beans (stash, source lookup, collector writer,
 * rename + category-delete cascade services, sweep service).
 */
@Configuration
public class CascadeConfig {

    /**
     * As a singleton, this stash is the one shared link between `cascadeCollectorWriter` and
     * `cascadeSweepService`.
     */
    @Bean
    public CascadeSourceStash cascadeSourceStash() {
        return new CascadeSourceStash();
    }

    /**
     * Looks up source documents using the shared OpenSearch client and the index settings in
     * `ElasticsearchProperties`.
     */
    @Bean
    public SourceDocLookup cascadeSourceDocLookup(final OpenSearchClient openSearchClient,
            final ElasticsearchProperties elasticsearchProperties) {
        return new SourceDocLookup(openSearchClient, elasticsearchProperties);
    }

    @Bean
    public CascadeCollectorWriter cascadeCollectorWriter(final CascadeSourceStash stash,
            final SourceDocLookup sourceDocLookup) {
        return new CascadeCollectorWriter(stash, sourceDocLookup);
    }

    /**
     * Both cascade services receive `CascadeProperties`, so the `refresh` flag affects rename and
     * category-delete requests alike.
     */
    @Bean
    public RenameCascadeService renameCascadeService(final OpenSearchClient openSearchClient,
            final ElasticsearchProperties elasticsearchProperties,
            final CascadeProperties cascadeProperties) {
        return new RenameCascadeService(openSearchClient, elasticsearchProperties, cascadeProperties);
    }

    @Bean
    public CategoryDeleteCascadeService categoryDeleteCascadeService(final OpenSearchClient openSearchClient,
            final ElasticsearchProperties elasticsearchProperties,
            final CascadeProperties cascadeProperties) {
        return new CategoryDeleteCascadeService(openSearchClient, elasticsearchProperties, cascadeProperties);
    }

    /**
     * The sweep service is handed the same stash the collector writes to, plus the two services it
     * can dispatch to.
     */
    @Bean
    public CascadeSweepService cascadeSweepService(final CascadeSourceStash stash,
            final RenameCascadeService renameCascadeService,
            final CategoryDeleteCascadeService categoryDeleteCascadeService) {
        return new CascadeSweepService(stash, renameCascadeService, categoryDeleteCascadeService);
    }
}
