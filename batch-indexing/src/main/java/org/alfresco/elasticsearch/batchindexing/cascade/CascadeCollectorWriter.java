package org.alfresco.elasticsearch.batchindexing.cascade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.infrastructure.item.Chunk;
import org.springframework.batch.infrastructure.item.ItemWriter;

/**
 * {@link ItemWriter} that turns a chunk of {@link ReindexingEvent}s into per-cycle cascade-source
 * observations.
 *
 * <h2>What it does</h2>
 * <ol>
 * <li>Forwards nothing &mdash; this is a sink. Observe &amp; discard.</li>
 * <li>For every {@code sys:deleted} event, remember the node id as a category-delete candidate.</li>
 * <li>For every other event carrying a {@code sys:cascadeTx} property, extract the node id and the
 * node's current name as a rename candidate.</li>
 * <li>Issue <strong>one lookup per chunk</strong> covering all candidate nodeRefs, and build a
 * {@link RenameCascadeSource} for every hit whose new name differs from the indexed name, and a
 * {@link CategoryDeleteCascadeSource} for every deleted node whose indexed type is
 * {@code cm:category}.</li>
 * <li>Stash the sources on the {@link CascadeSourceStash}.</li>
 * </ol>
 */
public class CascadeCollectorWriter implements ItemWriter<ReindexingEvent>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CascadeCollectorWriter.class);

    /** Property whose presence marks an event as a rename cascade candidate. */
    static final String SYS_CASCADE_TX = "sys:cascadeTx";

    /** Separator before the UUID at the end of a nodeRef. */
    private static final String NODEREF_PREFIX_END = "/";

    /**
     * The writer only adds to this stash. Clearing and draining it belong to CascadeSweepService
     * at the cycle's start and end.
     */
    private final CascadeSourceStash stash;
    private final SourceDocLookup sourceDocLookup;

    public CascadeCollectorWriter(CascadeSourceStash stash, SourceDocLookup sourceDocLookup)
    {
        this.stash = stash;
        this.sourceDocLookup = sourceDocLookup;
    }

    /**
     * Walks the chunk once and collects candidates, then issues a single lookup for all of them. A
     * node appearing several times in a chunk yields several pending entries. The lookup set and
     * the stash's first-wins maps collapse these repeats.
     */
    @Override
    public void write(Chunk<? extends ReindexingEvent> chunk)
    {
        List<PendingRename> pendingRenames = new ArrayList<>();
        List<String> pendingDeleteRefs = new ArrayList<>();

        for (ReindexingEvent event : chunk)
        {
            if (event == null || event.getData() == null)
            {
                continue;
            }
            NodeResource nr = event.getData().getResource();
            if (nr == null || nr.getId() == null)
            {
                // No concrete node payload — not relevant for cascade.
                continue;
            }

            // This check comes before the sys:cascadeTx check. A deleted event that also carries
            // sys:cascadeTx is therefore only ever a delete candidate, never a rename candidate.
            if ("sys:deleted".equals(nr.getNodeType()))
            {
                // The node is gone, so the event cannot tell what was deleted; the lookup decides
                // whether this was a category based on the source doc still in the index.
                pendingDeleteRefs.add(nr.getId());
                continue;
            }

            Map<String, Serializable> properties = nr.getProperties();
            if (properties == null || properties.get(SYS_CASCADE_TX) == null)
            {
                continue;
            }
            // Resolve the node's *current* name from the event. Prefer the top-level name and fall
            // back to the ``cm:name`` entry in properties.
            String newName = resolveNewName(nr, properties);
            // A blank name would give an empty new segment, so such events never reach the rename
            // path.
            if (newName == null || newName.isBlank())
            {
                continue;
            }
            // The sys:cascadeTx value is carried only into the debug log in stashRenames.
            pendingRenames.add(new PendingRename(nr.getId(), newName, properties.get(SYS_CASCADE_TX)));
        }

        // One lookup per chunk — covers both rename candidates (new name from event) and delete
        // candidates (need to discover whether the deleted entry was a category).
        Map<String, SourceDocLookup.SourceDocSnapshot> snapshots = mgetAll(pendingRenames, pendingDeleteRefs);

        // Both steps read the same snapshot map, and neither changes it, so their order does not
        // matter.
        int enrichedRenames = stashRenames(pendingRenames, snapshots);
        int categoryDeletes = stashCategoryDeletes(pendingDeleteRefs, snapshots);

        // The cumulative counts are stash totals for the whole cycle. Repeats of a nodeRef already
        // in the stash are dropped there. Those repeats still count in this chunk's figures, so
        // the totals can grow by less.
        if ((enrichedRenames > 0 || categoryDeletes > 0) && LOGGER.isInfoEnabled())
        {
            LOGGER.info("Cascade observer: chunk contributed {} rename candidate(s), {} category-delete candidate(s) "
                    + "(cumulative this cycle: renames={}, categoryDeletes={})",
                    enrichedRenames, categoryDeletes, stash.renameCount(), stash.categoryDeleteCount());
        }
    }

    /**
     * Returns an empty map without calling the lookup when there are no candidates. The
     * LinkedHashSet merges refs that occur more than once, keeping first-seen order. For example,
     * renames [A, B] and deletes [A] give the lookup {A, B}.
     */
    private Map<String, SourceDocLookup.SourceDocSnapshot> mgetAll(List<PendingRename> pendingRenames,
            List<String> pendingDeleteRefs)
    {
        if (pendingRenames.isEmpty() && pendingDeleteRefs.isEmpty())
        {
            return Map.of();
        }
        Set<String> allRefs = new LinkedHashSet<>();
        Stream.concat(pendingRenames.stream().map(PendingRename::nodeRef), pendingDeleteRefs.stream())
              .forEach(allRefs::add);
        return sourceDocLookup.lookup(allRefs);
    }

    /**
     * For each delete candidate, decide whether the pre-delete doc was a {@code cm:category}. If
     * so, stash a {@link CategoryDeleteCascadeSource} so the sweep can scrub referrers of the
     * deleted category at end of cycle. Candidates without a snapshot, or whose snapshot type is
     * not {@code cm:category}, are dropped.
     */
    private int stashCategoryDeletes(List<String> pendingDeleteRefs,
            Map<String, SourceDocLookup.SourceDocSnapshot> snapshots)
    {
        int count = 0;
        for (String ref : pendingDeleteRefs)
        {
            SourceDocLookup.SourceDocSnapshot snapshot = snapshots.get(ref);
            if (snapshot == null)
            {
                // Without a source doc we can't tell whether it was a category, so drop the event.
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Cascade observer: delete candidate has no ES source doc "
                            + "(already deleted or never indexed), skipping category-delete detection nodeRef={}", ref);
                }
                continue;
            }
            // Only an indexed type of exactly cm:category counts. Every other deleted node is
            // ignored here.
            if (!"cm:category".equals(snapshot.type()))
            {
                continue;
            }
            // The stash keeps the first entry per nodeRef, so a later delete of the same ref in
            // this cycle is not recorded. The count still goes up for this chunk.
            stash.recordCategoryDelete(new CategoryDeleteCascadeSource(
                    ref,
                    extractUuid(ref),
                    snapshot.paths(),
                    snapshot.unprefixedPaths()));
            count++;
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Cascade observer: category-delete candidate nodeRef={} (pre-delete TYPE={})",
                        ref, snapshot.type());
            }
        }
        return count;
    }

    /**
     * Returns how many sources were handed to the stash from this chunk. Some may not be new to
     * the stash.
     */
    private int stashRenames(List<PendingRename> pendingRenames,
            Map<String, SourceDocLookup.SourceDocSnapshot> snapshots)
    {
        if (pendingRenames.isEmpty())
        {
            return 0;
        }
        int enriched = 0;
        for (PendingRename pending : pendingRenames)
        {
            SourceDocLookup.SourceDocSnapshot snapshot = snapshots.get(pending.nodeRef());
            if (snapshot == null)
            {
                // Source doc not in ES — there's nothing to cascade against.
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Cascade observer: rename candidate has no ES source doc yet, "
                            + "skipping enrichment nodeRef={}", pending.nodeRef());
                }
                continue;
            }

            RenameCascadeSource source = buildSource(pending, snapshot);
            if (source == null)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Cascade observer: rename candidate has incomplete source-doc "
                            + "segments, skipping nodeRef={}", pending.nodeRef());
                }
                continue;
            }
            if (source.isNoop())
            {
                // Name unchanged — skip the cascade entirely.
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Cascade observer: rename candidate is a no-op (name unchanged), "
                            + "skipping nodeRef={}", pending.nodeRef());
                }
                continue;
            }

            stash.recordRename(source);
            enriched++;
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Cascade observer: rename candidate nodeRef={} '{}'->'{}' sys:cascadeTx={}",
                        source.nodeRef(), source.oldPrefixedSegment(), source.newPrefixedSegment(),
                        pending.cascadeTx());
            }
        }
        return enriched;
    }

    /**
     * Pull the node's current name out of the event payload: the non-blank top-level name, else
     * the {@code cm:name} property, else {@code null}.
     */
    private static String resolveNewName(NodeResource nr, Map<String, Serializable> properties)
    {
        // A blank top-level name falls through to cm:name. String.valueOf accepts a non-String
        // property value. The caller rejects a blank result.
        if (nr.getName() != null && !nr.getName().isBlank())
        {
            return nr.getName();
        }
        Object raw = properties.get("cm:name");
        return raw == null ? null : String.valueOf(raw);
    }

    /**
     * Build a {@link RenameCascadeSource} from one source-doc snapshot. Returns {@code null} when
     * the snapshot is missing the path segments we need.
     *
     * <p>The new prefixed segment is built by reusing the namespace prefix from the old segment
     * and substituting the unprefixed name from the event payload &mdash; i.e.
     * {@code old = "cm:Renamed"}, {@code newName = "Final.txt"} &rarr; {@code "cm:Final.txt"}. If
     * the old segment was unprefixed, the new segment is the bare unprefixed name.
     */
    private static RenameCascadeSource buildSource(PendingRename pending,
            SourceDocLookup.SourceDocSnapshot snapshot)
    {
        String oldPrefixed = snapshot.prefixedSegment();
        String oldUnprefixed = snapshot.unprefixedSegment();
        if (oldPrefixed == null || oldUnprefixed == null)
        {
            return null;
        }
        // The namespace prefix comes from the old indexed segment, and any prefix on the event
        // name is dropped. For example, old "cm:Renamed" with new name "cm:Final.txt" gives
        // "cm:Final.txt", and with new name "Final.txt" it also gives "cm:Final.txt".
        String namespacePrefix = extractNamespacePrefix(oldPrefixed);
        String newUnprefixed = stripPrefix(pending.newName());
        String newPrefixed = namespacePrefix == null ? newUnprefixed : namespacePrefix + ":" + newUnprefixed;

        return new RenameCascadeSource(
                pending.nodeRef(),
                extractUuid(pending.nodeRef()),
                oldPrefixed,
                newPrefixed,
                oldUnprefixed,
                newUnprefixed,
                snapshot.paths(),
                snapshot.unprefixedPaths());
    }

    /**
     * Strip a namespace prefix if present. {@code "cm:Foo"} &rarr; {@code "Foo"}; {@code "Foo"}
     * &rarr; {@code "Foo"}.
     */
    private static String stripPrefix(String prefixedOrBare)
    {
        if (prefixedOrBare == null)
        {
            return null;
        }
        // Splits at the first colon, so "a:b:c" becomes "b:c". A bare name with a colon loses the
        // part before it.
        int idx = prefixedOrBare.indexOf(':');
        return idx < 0 ? prefixedOrBare : prefixedOrBare.substring(idx + 1);
    }

    /** {@code "cm:Renamed"} &rarr; {@code "cm"}; {@code "Renamed"} &rarr; {@code null}. */
    private static String extractNamespacePrefix(String prefixedSegment)
    {
        if (prefixedSegment == null)
        {
            return null;
        }
        int idx = prefixedSegment.indexOf(':');
        // A leading colon (index 0) yields no prefix. Thus ":Foo" gives null, and the new segment
        // is built unprefixed.
        return idx <= 0 ? null : prefixedSegment.substring(0, idx);
    }

    /**
     * Extract the bare UUID from a {@code nodeRef} ({@code
     * "workspace://SpacesStore/<uuid>"} &rarr; {@code "<uuid>"}).
     */
    static String extractUuid(String nodeRef)
    {
        if (nodeRef == null)
        {
            return null;
        }
        // Takes the text after the last slash. A ref with no slash is returned unchanged, and a
        // trailing slash yields "".
        int idx = nodeRef.lastIndexOf(NODEREF_PREFIX_END);
        return idx < 0 ? nodeRef : nodeRef.substring(idx + 1);
    }

    /** Working record for a single rename candidate as we walk the chunk. */
    private record PendingRename(String nodeRef, String newName, Serializable cascadeTx)
    {
    }
}
