package org.alfresco.elasticsearch.batchindexing.cascade;

import java.util.List;

/**
 * Drained snapshot of {@link CascadeSourceStash}. Returned from {@link CascadeSourceStash#drain()}
 * and handed to the sweep service:
 *
 * <ul>
 *   <li>{@code renames} &mdash; rename detections, fanned out to rename cascade updates against
 *       descendants.</li>
 *   <li>{@code categoryDeletes} &mdash; category deletion detections. Each entry names a deleted
 *       {@code cm:category} via its UUID; the sweep fans out to remove that UUID from
 *       {@code CATEGORY_ANCESTOR} (and the other denormalised fields) on every referring doc.</li>
 * </ul>
 */
public record CascadeSourceBatch(
        List<RenameCascadeSource> renames,
        List<CategoryDeleteCascadeSource> categoryDeletes)
{
    /**
     * Both lists must be non-null. drain always supplies fresh ArrayList copies.
     */
    public boolean isEmpty()
    {
        return renames.isEmpty() && categoryDeletes.isEmpty();
    }

    /**
     * Counts cascade sources, not the documents they later update.
     */
    public int totalSize()
    {
        return renames.size() + categoryDeletes.size();
    }
}
