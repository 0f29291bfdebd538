package org.alfresco.elasticsearch.batchindexing.cascade;

import java.util.List;

/**
 * Inputs to a single category-delete cascade. Captured by {@link CascadeCollectorWriter} from a
 * {@link org.alfresco.reindexing.model.ReindexingEvent} whose nodeType reports {@code sys:deleted}
 * and whose indexed source doc was a {@code cm:category}. The sweep then issues an update_by_query
 * that scrubs the deleted category from every referring doc.
 *
 * <p>The cascade is UUID-driven: every doc that referenced the deleted category via any of
 * {@code CATEGORY_ANCESTOR}, {@code PARENT}, or {@code cm%3Acategories} carries the deleted
 * category's UUID as an exact value, so the cascade removes <em>that specific UUID</em> from
 * those fields. The path lists are used for an additional scrub of PATH / UNPREFIXED_PATH
 * entries that still contain the deleted category's paths.
 */
public record CategoryDeleteCascadeSource(
        /** Workspace nodeRef of the deleted category. */
        String nodeRef,
        /** UUID of the deleted category &mdash; the join key for the scrub. */
        String nodeUuid,
        /** Prefixed paths observed on the pre-delete source doc. */
        List<String> deletedCategoryPaths,
        /** Unprefixed paths observed on the pre-delete source doc. */
        List<String> deletedCategoryUnprefixedPaths)
{
}
