/*
 * Tells primary parent-child associations apart from secondary ones, and PRIMARY_AND_SECONDARY is
 * an unmodifiable set holding both.
 */
package org.alfresco.elasticsearch.db.connector;

import java.util.Set;

public enum ParentChildAssociationOrdinality
{
    PRIMARY,
    SECONDARY;

    public static final Set<ParentChildAssociationOrdinality> PRIMARY_AND_SECONDARY = Set.of(PRIMARY, SECONDARY);
}
