package org.alfresco.elasticsearch.batchindexing.cascade;

import org.alfresco.elasticsearch.batchindexing.observability.ReindexCycleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * End-of-cycle sweep that drives rename + category-delete cascades.
 *
 * <ul>
 *   <li>{@link #onJobStart()} clears the {@link CascadeSourceStash} so stale sources from a
 *       previous cycle do not contaminate the current one.</li>
 *   <li>{@link #onJobSuccess()} drains the stash and applies one
 *       {@link RenameCascadeService#apply(RenameCascadeSource)} call per rename source and one
 *       {@link CategoryDeleteCascadeService#apply(CategoryDeleteCascadeSource)} call per
 *       category-delete source. Failures inside an individual cascade are logged but do NOT
 *       propagate.</li>
 * </ul>
 */
public class CascadeSweepService implements ReindexCycleListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CascadeSweepService.class);

    private final CascadeSourceStash stash;
    private final RenameCascadeService renameCascadeService;
    private final CategoryDeleteCascadeService categoryDeleteCascadeService;

    public CascadeSweepService(CascadeSourceStash stash,
            RenameCascadeService renameCascadeService,
            CategoryDeleteCascadeService categoryDeleteCascadeService)
    {
        this.stash = stash;
        this.renameCascadeService = renameCascadeService;
        this.categoryDeleteCascadeService = categoryDeleteCascadeService;
    }

    @Override
    public void onJobStart()
    {
        // A null stash makes both lifecycle hooks do nothing.
        if (stash != null)
        {
            stash.clear();
        }
    }

    @Override
    public void onJobSuccess()
    {
        if (stash == null)
        {
            return;
        }
        // The stash is emptied here even if later applies fail. Failed sources are not carried
        // into the next cycle.
        CascadeSourceBatch batch = stash.drain();
        if (batch.isEmpty())
        {
            LOGGER.debug("Cascade sweep: no cascade sources observed this cycle");
            return;
        }
        LOGGER.info("Cascade sweep: applying {} rename cascade(s), {} category-delete cascade(s)",
                batch.renames().size(), batch.categoryDeletes().size());
        // All renames run before any category delete. The totals sum the per-source update counts;
        // a failing source adds nothing.
        long renameUpdated = 0;
        for (RenameCascadeSource source : batch.renames())
        {
            // Catching per source keeps one failing cascade from stopping the remaining ones or
            // failing the job listener.
            try
            {
                renameUpdated += renameCascadeService.apply(source);
            }
            catch (RuntimeException ex)
            {
                LOGGER.warn("Cascade sweep: unexpected error applying rename for nodeRef={}: {}",
                        source.nodeRef(), ex.getMessage(), ex);
            }
        }
        long deleteUpdated = 0;
        for (CategoryDeleteCascadeSource source : batch.categoryDeletes())
        {
            try
            {
                deleteUpdated += categoryDeleteCascadeService.apply(source);
            }
            catch (RuntimeException ex)
            {
                LOGGER.warn("Cascade sweep: unexpected error applying category-delete for nodeRef={}: {}",
                        source.nodeRef(), ex.getMessage(), ex);
            }
        }
        LOGGER.info("Cascade sweep completed: rename cascades updated {} descendant doc(s); "
                + "category-delete cascades updated {} referring doc(s)",
                renameUpdated, deleteUpdated);
    }
}
