/*
 * Describes which nodes a repository query should select: a commit-timestamp range, an id range,
 * an explicit set of ids, or none of them. Each static factory sets at most one selector, and
 * withPaging adds page information to any of them. Every field is final, so a change always
 * produces a new instance. Range and Paging check their arguments when built, so bad bounds fail
 * at once with IllegalArgumentException. The getters wrap the nullable fields in Optional, and an
 * empty Optional means that selector is unused.
 */
package org.alfresco.elasticsearch.db.connector;

import java.util.Optional;
import java.util.Set;

public class NodeParams
{
    private final Paging paging;
    private final Range timestampRange;
    private final Range idRange;
    private final Set<Long> ids;

    // Instances should be constructed via one of the static methods.
    private NodeParams(Paging paging, Range timestampRange, Range idRange)
    {
        // ids stays null here, so for these factories isSchemaNeeded depends only on the two
        // ranges.
        this(paging, timestampRange, idRange, null);
    }

    private NodeParams(Paging paging, Range timestampRange, Range idRange, Set<Long> ids)
    {
        this.paging = paging;
        this.timestampRange = timestampRange;
        this.idRange = idRange;
        this.ids = ids;
    }

    public static NodeParams searchForSchemaNode()
    {
        // With all three selectors null, isSchemaNeeded() returns true.
        return new NodeParams(null, null, null);
    }

    public static NodeParams searchByTimestampRange(long begin, long end)
    {
        return new NodeParams(null, new Range(begin, end), null);
    }

    public static NodeParams searchByIdRange(long begin, long end)
    {
        return new NodeParams(null, null, new Range(begin, end));
    }

    /**
     * Selects exactly the nodes with these database ids.
     */
    public static NodeParams searchByIds(Set<Long> ids)
    {
        // Set.copyOf takes an unmodifiable snapshot, so later changes to the caller's set do not
        // alter the query. It throws NullPointerException on a null set or a null element. An
        // empty set still leaves ids non-null, so isSchemaNeeded is false.
        return new NodeParams(null, null, null, Set.copyOf(ids));
    }

    public NodeParams withPaging(int page, int pageSize)
    {
        // The selectors carry over unchanged and only paging is replaced. The Paging constructor
        // validates the arguments, so withPaging(-1, 10) or withPaging(0, 0) throws.
        return new NodeParams(new Paging(page, pageSize), timestampRange, idRange, ids);
    }

    public boolean isSchemaNeeded()
    {
        // Paging is ignored here, so searchForSchemaNode().withPaging(0, 10) still returns true.
        return timestampRange == null && idRange == null && ids == null;
    }

    public Optional<Paging> getPaging()
    {
        return Optional.ofNullable(paging);
    }

    public Optional<Range> getTimestampRange()
    {
        return Optional.ofNullable(timestampRange);
    }

    public Optional<Range> getIdRange()
    {
        return Optional.ofNullable(idRange);
    }

    public Optional<Set<Long>> getIds()
    {
        return Optional.ofNullable(ids);
    }

    @Override
    public String toString()
    {
        return "NodeParams{" +
                    "paging=" + paging +
                    ", timestampRange=" + timestampRange +
                    ", idRange=" + idRange +
                    ", ids=" + ids +
                '}';
    }

    /**
     * A half-open interval: begin is included and end is excluded.
     */
    public static class Range
    {
        final long begin;
        final long end;

        Range(long begin, long end)
        {
            // Equal bounds are accepted and give an empty range, so Range(5, 5).contains(5) is
            // false.
            if (begin > end)
            {
                throw new IllegalArgumentException("Invalid range " + toString(begin, end) + ".");
            }
            this.begin = begin;
            this.end = end;
        }

        public long getBegin()
        {
            return begin;
        }

        public long getEnd()
        {
            return end;
        }

        public boolean contains(long toTest)
        {
            // For Range(10, 20), 10 and 19 pass but 20 does not.
            return toTest >= begin && toTest < end;
        }

        @Override
        public String toString()
       {
           return toString(begin, end);
       }

        private static String toString(long begin, long end)
        {
            // The "<10,20)" notation mirrors the half-open bounds, with the closing parenthesis
            // marking that end is excluded.
            return "<" + begin + "," + end + ")";
        }
    }

    public static class Paging
    {
        private final int page;
        private final int pageSize;

        Paging(int page, int pageSize)
        {
            // Page 0 is allowed but a negative page is not, and pageSize must be at least 1.
            if (page < 0 || pageSize <= 0)
            {
                throw new IllegalArgumentException("Invalid page " + toString(page, pageSize) + ".");
            }
            this.page = page;
            this.pageSize = pageSize;
        }

        public int getPage()
        {
            return page;
        }

        public int getPageSize()
        {
            return pageSize;
        }

        @Override
        public String toString()
        {
            return toString(page, pageSize);
        }

        private static String toString(int page, int pageSize)
        {
            return "Paging{" +
                        "page=" + page +
                        ", pageSize=" + pageSize +
                   '}';
        }
    }
}
