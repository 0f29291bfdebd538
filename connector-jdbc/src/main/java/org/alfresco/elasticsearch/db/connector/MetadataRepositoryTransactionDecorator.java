/*
 * Runs every repository call inside a Spring TransactionTemplate, so each delegated call gets its
 * own transaction boundary around the wrapped repository. The constructor marks the given template
 * read-only. Because the instance itself is changed, any other code sharing that same template
 * object also runs read-only.
 */
package org.alfresco.elasticsearch.db.connector;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.elasticsearch.db.connector.model.ChildAssocMetaData;
import org.alfresco.elasticsearch.db.connector.model.TagData;
import org.springframework.transaction.support.TransactionTemplate;

public class MetadataRepositoryTransactionDecorator implements AlfrescoMetadataRepository {
    private final AlfrescoMetadataRepository alfrescoMetadataRepository;
    private final TransactionTemplate transactionTemplate;

    public MetadataRepositoryTransactionDecorator(AlfrescoMetadataRepository alfrescoMetadataRepository, TransactionTemplate transactionTemplate) {
        this.alfrescoMetadataRepository = Objects.requireNonNull(alfrescoMetadataRepository);
        this.transactionTemplate = Objects.requireNonNull(transactionTemplate);
        // Set once here; every execute call below inherits the read-only flag.
        transactionTemplate.setReadOnly(true);
    }

    @Override
    public List<AlfrescoNode> getAlfrescoNodes(NodeParams params) {
        // execute returns the callback's result; a runtime exception from the delegate rolls the
        // transaction back and propagates to the caller.
        return transactionTemplate.execute(tc -> alfrescoMetadataRepository.getAlfrescoNodes(params));
    }

    @Override
    public Set<ChildAssocMetaData> getChildAssocMetaData(ChildAssocParams childAssocParams) {
        return transactionTemplate.execute(tc -> alfrescoMetadataRepository.getChildAssocMetaData(childAssocParams));
    }

    @Override
    public Map<String, TagData> getAllTags() {
        return transactionTemplate.execute(tc -> alfrescoMetadataRepository.getAllTags());
    }

    @Override
    public Long getDBIdFromNodeRef(String nodeRef) {
        return transactionTemplate.execute(tc -> alfrescoMetadataRepository.getDBIdFromNodeRef(nodeRef));
    }

    @Override
    public Long getMinCommitTimeMs() {
        return transactionTemplate.execute(tc -> alfrescoMetadataRepository.getMinCommitTimeMs());
    }
}
