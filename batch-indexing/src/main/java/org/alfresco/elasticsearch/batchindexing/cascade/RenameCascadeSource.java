package org.alfresco.elasticsearch.batchindexing.cascade;

import java.util.List;

/**
 * Context required to apply a {@code RENAME} cascade patch server-side.
 *
 * @param nodeRef the node being renamed (log label)
 * @param nodeUuid the node's UUID; matches {@code STANDARD_ANCESTOR} / {@code CATEGORY_ANCESTOR}
 * on every descendant doc that needs patching
 * @param oldPrefixedSegment the node's old path segment as stored in {@code PATH}
 * @param newPrefixedSegment the node's new path segment as stored in {@code PATH}
 * @param oldUnprefixedSegment the node's old path segment as stored in {@code UNPREFIXED_PATH}
 * @param newUnprefixedSegment same, for the new name
 * @param oldPaths the node's own {@code PATH} entries before the rename
 * @param oldUnprefixedPaths the node's own {@code UNPREFIXED_PATH} entries before the rename
 */
public record RenameCascadeSource(
    String nodeRef,
    String nodeUuid,
    String oldPrefixedSegment,
    String newPrefixedSegment,
    String oldUnprefixedSegment,
    String newUnprefixedSegment,
    List<String> oldPaths,
    List<String> oldUnprefixedPaths) {

  /** A {@code RENAME} where old and new segments are identical is a safe no-op. */
  public boolean isNoop() {
    // Both segment pairs must be unchanged. A rename that alters only the PATH or only the
    // UNPREFIXED_PATH segment still cascades, and a null old segment never counts as a noop.
    return oldPrefixedSegment != null
        && oldPrefixedSegment.equals(newPrefixedSegment)
        && oldUnprefixedSegment != null
        && oldUnprefixedSegment.equals(newUnprefixedSegment);
  }
}
