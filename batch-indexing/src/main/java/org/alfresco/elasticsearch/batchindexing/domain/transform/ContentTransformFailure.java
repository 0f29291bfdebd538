/*
 * Pairs a failure type code with its reason for one content transform.
 */
package org.alfresco.elasticsearch.batchindexing.domain.transform;

public record ContentTransformFailure(String failureType, String failureReason)
{
}
