/*
 * Tests AlfrescoNodeProcessor, which turns a database AlfrescoNode into a node event whose type,
 * aspects and property keys carry namespace prefixes. Prefixes come from a lookup function built
 * on a fixed map, so any other URI resolves to null. An unresolved type namespace is reported to
 * every UnresolvedNamespaceListener and then thrown as UnresolvedNamespaceException. The stop flag
 * passed to the constructor decides whether that exception is terminal. The shared told list
 * records the listener calls, so each test sees only the calls made inside it.
 */
package org.alfresco.reindexing.processors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.elasticsearch.db.connector.model.NodeProperty;
import org.alfresco.elasticsearch.db.connector.model.PropertyKey;
import org.alfresco.elasticsearch.db.connector.model.PropertyValue;
import org.alfresco.elasticsearch.db.connector.model.QName;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.junit.jupiter.api.Test;

class AlfrescoNodeProcessorTest
{
    private static final String CM = "http://www.alfresco.org/model/content/1.0";
    private static final String SYS = "http://www.alfresco.org/model/system/1.0";
    /**
     * Holds one line per listener call, in the format "dbId nodeRef time uri localName", so a test
     * can assert on exact arguments and call counts.
     */
    private final List<String> told = new ArrayList<>();
    private final UnresolvedNamespaceListener listener = (dbId, nodeRef, time, uri, localName) ->
            told.add(dbId + " " + nodeRef + " " + time + " " + uri + " " + localName);

    /**
     * prefixes::get returns null for any URI outside the map, which is how the tests produce an
     * unresolved namespace.
     */
    private AlfrescoNodeProcessor processor(boolean stop)
    {
        Map<String, String> prefixes = Map.of(CM, "cm", SYS, "sys");
        return new AlfrescoNodeProcessor(prefixes::get, List.of(listener), stop);
    }

    private static AlfrescoNode node(String typeUri, String typeName, NodeProperty... properties)
    {
        AlfrescoNode node = new AlfrescoNode();
        node.setId(7L);
        node.setNodeRef("uuid-7");
        node.setTimestamp(1500);
        node.setType(new QName(1L, typeUri, typeName));
        node.setAspects(Set.of(new QName(2L, CM, "titled"), new QName(3L, "http://unmapped", "x")));
        node.setNodeProperties(Set.of(properties));
        return node;
    }

    /**
     * Only the string value column is filled. The tests vary listIndex and actualType to reach the
     * scalar, list and reference branches.
     */
    private static NodeProperty property(String localName, int listIndex, int actualType, String value)
    {
        PropertyKey key = new PropertyKey();
        key.setUri(CM);
        key.setLocalName(localName);
        key.setListIndex(listIndex);
        PropertyValue propertyValue = new PropertyValue();
        propertyValue.setActualType(actualType);
        propertyValue.setPersistedType(6);
        propertyValue.setStringValue(value);
        NodeProperty property = new NodeProperty();
        property.setPropertyKey(key);
        property.setPropertyValue(propertyValue);
        return property;
    }

    @Test
    void prefixesTypeAspectsAndPropertiesAndKeepsListsInOrder()
    {
        // The two title rows come with list indexes 1 and then 0, and the event must hold them
        // ordered by index. The name row, with index -1, must become a single value rather than a
        // list.
        var event = processor(false).process(node(CM, "content",
                property("name", -1, 6, "doc.txt"),
                property("title", 1, 6, "second"),
                property("title", 0, 6, "first"),
                property("categories", 0, 12, "workspace://SpacesStore/cat-1")));

        NodeResource resource = event.getData().getResource();
        assertThat(resource.getId()).isEqualTo("uuid-7");
        assertThat(resource.getNodeType()).isEqualTo("cm:content");
        assertThat(resource.getName()).isEqualTo("doc.txt");
        // The aspect with the unmapped namespace is dropped, and only cm:titled remains.
        assertThat(resource.getAspectNames()).containsExactly("cm:titled");
        assertThat(Map.<String, Object>copyOf(resource.getProperties())).containsEntry("cm:name", "doc.txt")
                .containsEntry("cm:title", List.of("first", "second"))
                .containsEntry("cm:categories", List.of("cat-1"));
        assertThat(event.getNodeDbId()).isEqualTo(7L);
        // The node's timestamp of 1500 becomes the event time, read back here as epoch
        // milliseconds.
        assertThat(event.getTime().toInstant().toEpochMilli()).isEqualTo(1500);
    }

    @Test
    void unresolvedTypeNamespaceTellsTheListenersAndIsTerminalOnlyWhenStopping()
    {
        // With stop false the exception is still thrown, but it is not terminal.
        assertThatThrownBy(() -> processor(false).process(node("http://unmapped", "thing")))
                .isInstanceOfSatisfying(UnresolvedNamespaceException.class, e -> assertThat(e.isTerminal()).isFalse());
        assertThatThrownBy(() -> processor(true).process(node("http://unmapped", "thing")))
                .isInstanceOfSatisfying(UnresolvedNamespaceException.class, e -> assertThat(e.isTerminal()).isTrue());
        // Each of the two failing calls notified the listener exactly once, with the type's own
        // URI and local name.
        assertThat(told).containsExactly("7 uuid-7 1500 http://unmapped thing", "7 uuid-7 1500 http://unmapped thing");
    }

    @Test
    void deletedNodeBecomesASysDeletedEvent()
    {
        // sys:deleted is the type of QName.NODE_DELETED_MARKER. The node still carries the
        // unmapped aspect.
        var resource = processor(false).process(node(SYS, "deleted")).getData().getResource();

        assertThat(resource.getNodeType()).isEqualTo("sys:deleted");
        assertThat(resource.getId()).isEqualTo("uuid-7");
        // No listener call happens here, even though one aspect namespace is unmapped. Only the
        // type namespace triggers a notification.
        assertThat(told).isEmpty();
    }
}
