package org.alfresco.elasticsearch.db.connector;

import java.time.ZonedDateTime;
import java.util.Set;

/**
 * validityDateTime may be null. The id-only constructor passes null and requests both primary and
 * secondary associations.
 */
public record ChildAssocParams(Set<ParentChildAssociationOrdinality> ordinalities, long id, ZonedDateTime validityDateTime)
{
    // By default we want to fetch all parent/child relationships.
    public ChildAssocParams(long id)
    {
        this(ParentChildAssociationOrdinality.PRIMARY_AND_SECONDARY, id, null);
    }
}
