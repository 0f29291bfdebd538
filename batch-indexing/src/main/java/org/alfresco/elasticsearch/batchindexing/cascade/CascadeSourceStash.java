package org.alfresco.elasticsearch.batchindexing.cascade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * In-memory, thread-safe stash of cascade-source events observed during a reindex cycle. Populated
 * by {@link CascadeCollectorWriter} as it inspects each {@link org.alfresco.reindexing.model.ReindexingEvent}
 * in a chunk; drained by {@link CascadeSweepService} after the cycle succeeds.
 *
 * <p>Two independent buckets, one per cascade kind. Keyed by {@code nodeRef} so entries are
 * deduplicated across chunks &mdash; if the same node is recorded twice in one cycle, only the
 * first entry is kept.
 */
public class CascadeSourceStash
{
    private final ConcurrentMap<String, RenameCascadeSource> renames = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, CategoryDeleteCascadeSource> categoryDeletes =
            new ConcurrentHashMap<>();

    public void recordRename(RenameCascadeSource source)
    {
        // putIfAbsent keeps the first source per nodeRef. If a node is renamed twice in one cycle,
        // the first detected new segment wins.
        renames.putIfAbsent(source.nodeRef(), source);
    }

    public void recordCategoryDelete(CategoryDeleteCascadeSource source)
    {
        // Same first-wins rule for category deletes, keyed separately from renames.
        categoryDeletes.putIfAbsent(source.nodeRef(), source);
    }

    public int renameCount()
    {
        return renames.size();
    }

    public int categoryDeleteCount()
    {
        return categoryDeletes.size();
    }

    /**
     * Drain both stashes &mdash; returns a snapshot and clears the underlying maps so the next
     * cycle starts empty.
     */
    public CascadeSourceBatch drain()
    {
        // Copies are taken before the maps are cleared. Anything recorded between the copy and the
        // clear is in neither the batch nor the stash. Drain is meant to run after the cycle's
        // writers have finished.
        List<RenameCascadeSource> renameSnapshot = new ArrayList<>(renames.values());
        List<CategoryDeleteCascadeSource> deleteSnapshot = new ArrayList<>(categoryDeletes.values());
        renames.clear();
        categoryDeletes.clear();
        return new CascadeSourceBatch(renameSnapshot, deleteSnapshot);
    }

    public void clear()
    {
        renames.clear();
        categoryDeletes.clear();
    }
}
