/*
 * Outcome of one content transform; the factories build its three shapes: text only, failure only,
 * or neither.
 */
package org.alfresco.elasticsearch.batchindexing.domain.transform;

import java.util.Optional;

public record ContentTransformResult(Optional<String> text, Optional<ContentTransformFailure> failure)
{
    /**
     * Optional.of throws NullPointerException on null, so missing text must go through empty()
     * instead.
     */
    public static ContentTransformResult ofText(String text)
    {
        return new ContentTransformResult(Optional.of(text), Optional.empty());
    }

    public static ContentTransformResult empty()
    {
        return new ContentTransformResult(Optional.empty(), Optional.empty());
    }

    /**
     * Carries no text, so a caller can tell a classified failure apart from an empty result.
     */
    public static ContentTransformResult ofFailure(ContentTransformFailure failure)
    {
        return new ContentTransformResult(Optional.empty(), Optional.of(failure));
    }
}
