package org.alfresco.reindexing.processors;

/**
 * Told of every node whose type namespace has no prefix in the prefix map.
 */
public interface UnresolvedNamespaceListener
{
    void onUnresolvedNamespace(Long dbId, String nodeRef, Long sourceCommitTimeMs, String namespaceUri, String localName);
}
