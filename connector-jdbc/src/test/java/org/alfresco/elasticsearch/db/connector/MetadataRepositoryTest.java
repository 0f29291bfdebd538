/*
 * Runs every test once per server, PostgreSQL and then MariaDB, against a fresh fixture database
 * for each. Most tests build the repository the way the program does, through
 * DatabaseConfig.createDbSpecificRepo, and compare its results with the rows of TestDatabase's
 * fixture. Together they cover node loading with all related data, timestamp and id selection with
 * paging, child associations, tags, node-ref lookup and the minimum commit time.
 */
package org.alfresco.elasticsearch.db.connector;

import static org.alfresco.elasticsearch.db.connector.ParentChildAssociationOrdinality.SECONDARY;
import static org.alfresco.elasticsearch.db.connector.TestDatabase.CM;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.alfresco.elasticsearch.db.connector.config.DatabaseConfig;
import org.alfresco.elasticsearch.db.connector.config.DatabaseProperties;
import org.alfresco.elasticsearch.db.connector.model.AccessControlEntry;
import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.elasticsearch.db.connector.model.ChildAssocMetaData;
import org.alfresco.elasticsearch.db.connector.model.ContentMetadata;
import org.alfresco.elasticsearch.db.connector.model.QName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.AfterParameterizedClassInvocation;
import org.junit.jupiter.params.BeforeParameterizedClassInvocation;
import org.junit.jupiter.params.Parameter;
import org.junit.jupiter.params.ParameterizedClass;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.dao.DataAccessException;

/** The repository built as the program builds it, on the standard fixture, in PostgreSQL and in MariaDB. */
@ParameterizedClass
@MethodSource("servers")
class MetadataRepositoryTest {
    /**
     * Static, because the before and after hooks for each parameter are static. It is replaced at
     * the start of each server's invocation.
     */
    private static TestDatabase db;

    /**
     * Injected per invocation from servers(). minCommitTime... uses it to create a second, empty
     * database on the same server.
     */
    @Parameter
    TestDatabase.Server server;

    static Stream<TestDatabase.Server> servers() {
        return Stream.of(TestDatabase.POSTGRESQL, TestDatabase.MARIADB);
    }

    @BeforeParameterizedClassInvocation
    static void createDatabase(TestDatabase.Server server) {
        // The fixture is loaded, so every test in the invocation reads the same rows.
        db = TestDatabase.create(server, true);
    }

    @AfterParameterizedClassInvocation
    static void dropDatabase() {
        db.drop();
    }

    @Test
    void nodeQueryReturnsTypeAuditPropertiesAspectsParentsContentAndAcl() {
        DatabaseProperties properties = db.properties();
        properties.setWhereInClauseLimit(1); // one batch of related-data queries per node
        // Range 2000 to 3000 includes transaction 3 (commit time 2000, nodes 3 and 4) and leaves
        // out transaction 4 (commit time 3000).
        List<AlfrescoNode> nodes = DatabaseConfig.createDbSpecificRepo(db.jdbc, properties)
                .getAlfrescoNodes(NodeParams.searchByTimestampRange(2000, 3000));
        assertThat(ids(nodes)).containsExactlyInAnyOrder(3L, 4L);

        AlfrescoNode doc = nodes.stream().filter(n -> n.getId() == 3L).findFirst().orElseThrow();
        assertThat(doc.getNodeRef()).isEqualTo("doc");
        assertThat(doc.getType()).isEqualTo(new QName(3L, CM, "content"));
        assertThat(doc.getTimestamp()).isEqualTo(2000L);
        // The ACL id comes straight from alf_node.acl_id, which the fixture sets to 1 for doc.
        assertThat(doc.getAclId()).isEqualTo(1L);
        assertThat(List.of(doc.getCreator(), doc.getModifier())).containsExactly("alice", "bob");
        assertThat(doc.getCreatedAt()).isEqualTo(ZonedDateTime.parse("2024-01-15T10:20:30.123Z"));
        assertThat(doc.getModifiedAt()).isEqualTo(ZonedDateTime.parse("2024-01-16T08:00:00Z"));
        assertThat(doc.getAccessed()).isNull();
        // Each property row becomes a key of URI, local name, list index and locale, plus a value
        // read through PropertyValue.getValue. The content property has only a long column filled,
        // so its value comes back as 1L.
        assertThat(doc.getNodeProperties()).extracting(p -> p.getPropertyKey().getUri(), p -> p.getPropertyKey().getLocalName(),
                        p -> p.getPropertyKey().getListIndex(), p -> p.getPropertyKey().getLocaleStr(), p -> p.getPropertyValue().getValue())
                .containsExactlyInAnyOrder(tuple(CM, "name", 0, ".default", "doc.txt"),
                        tuple(CM, "taggable", 0, ".default", "workspace://SpacesStore/tag"),
                        tuple(CM, "taggable", 1, ".default", "workspace://SpacesStore/category"),
                        tuple(CM, "content", 0, ".default", 1L));
        // Aspects come from alf_node_aspects, joined to alf_qname so that each QName keeps its
        // qname id.
        assertThat(doc.getAspects()).containsExactlyInAnyOrder(new QName(8L, CM, "titled"), new QName(9L, CM, "auditable"));
        // The primary parent is fixture association row 2 (folder to doc). Its parent uuid is read
        // from the parent node, folder (2).
        assertThat(doc.getPrimaryParentAssociation()).isEqualTo(new ChildAssocMetaData(3, 2, CM, "doc"))
                .extracting(ChildAssocMetaData::getParentUuid).isEqualTo("folder");
        assertThat(doc.getSecondaryParentAssociations()).containsExactly(new ChildAssocMetaData(3, 4, CM, "doc-link"))
                .extracting(ChildAssocMetaData::getParentUuid).containsExactly("other");
        // Content data is assembled from alf_content_data row 1, with the size from
        // alf_content_url and the mimetype and encoding strings from their lookup tables.
        assertThat(doc.getContentData()).extracting(ContentMetadata::getId, ContentMetadata::getContentSize,
                ContentMetadata::getMimetypeStr, ContentMetadata::getEncoding).containsExactly(tuple(1L, 1234L, "text/plain", "UTF-8"));
        // ACL 1 has entries 1 and 2 through alf_acl_member. Each entry is keyed by the node it was
        // loaded for (3) and its authority name.
        assertThat(doc.getAccessControlList()).extracting(e -> e.getAccessControlEntryKey().getNodeId(),
                        e -> e.getAccessControlEntryKey().getAuthority(), AccessControlEntry::isAllowed)
                .containsExactlyInAnyOrder(tuple(3L, "GROUP_EVERYONE", true), tuple(3L, "bob", false));

        // an unparsable audit date is read as absent; a node without related rows keeps empty sets
        AlfrescoNode other = nodes.stream().filter(n -> n.getId() == 4L).findFirst().orElseThrow();
        assertThat(other.getModifiedAt()).isNull();
        // Node 4's primary parent is association row 4, from root.
        assertThat(other.getPrimaryParentAssociation().getParentUuid()).isEqualTo("root");
        assertThat(List.of(other.getNodeProperties(), other.getAspects(), other.getSecondaryParentAssociations(),
                other.getContentData(), other.getAccessControlList())).allSatisfy(set -> assertThat(set).isEmpty());
    }

    @Test
    void timestampRangeIsHalfOpenAndItsPagesDoNotOverlap() {
        AlfrescoMetadataRepository repository = db.repository();
        // commit time 1000 (nodes 1, 2, 5) is inside, 3000 (nodes 6 to 8) is not
        assertThat(IntStream.range(0, 4).mapToObj(page -> ids(repository.getAlfrescoNodes(
                NodeParams.searchByTimestampRange(1000, 3000).withPaging(page, 2)))))
                .containsExactly(List.of(1L, 2L), List.of(3L, 4L), List.of(5L), List.of());
    }

    @Test
    void idRangeAndExplicitIdsSelectOnlyWorkspaceNodes() {
        AlfrescoMetadataRepository repository = db.repository();
        // The id range 3 to 6 returns 3, 4 and 5, so the upper bound is exclusive.
        assertThat(ids(repository.getAlfrescoNodes(NodeParams.searchByIdRange(3, 6)))).containsExactlyInAnyOrder(3L, 4L, 5L);
        // node 9 is in the archive store, node 42 does not exist
        assertThat(ids(repository.getAlfrescoNodes(NodeParams.searchByIds(Set.of(3L, 6L, 9L, 42L)))))
                .containsExactlyInAnyOrder(3L, 6L);
        // paging keeps the id set
        assertThat(ids(repository.getAlfrescoNodes(NodeParams.searchByIds(Set.of(2L, 3L, 4L, 6L, 9L)).withPaging(1, 2))))
                .containsExactly(4L, 6L);
    }

    @Test
    void childAssocMetaDataReturnsTheRequestedParents() {
        AlfrescoMetadataRepository repository = db.repository();
        ChildAssocMetaData secondary = new ChildAssocMetaData(3, 4, CM, "doc-link");
        // With only a child id, both the primary and the secondary parent associations of doc are
        // returned.
        assertThat(repository.getChildAssocMetaData(new ChildAssocParams(3)))
                .containsExactlyInAnyOrder(new ChildAssocMetaData(3, 2, CM, "doc"), secondary);
        // Restricting the ordinalities to SECONDARY leaves only the link from node other (4).
        assertThat(repository.getChildAssocMetaData(new ChildAssocParams(Set.of(SECONDARY), 3, null)))
                .containsExactly(secondary).extracting(ChildAssocMetaData::getParentUuid).containsExactly("other");
    }

    /**
     * The tag root is the node with uuid "tag:tag-root" (5). Its primary children are tag (6) and
     * subfolder (7). The map is keyed by the child's uuid, and the name "urgent" comes from
     * association row 6.
     */
    @Test
    void tagsAreThePrimaryCategoryChildrenOfTheTagRoot() {
        // "subfolder" is not a category; "category" is only a secondary child of the tag root
        assertThat(db.repository().getAllTags()).containsOnlyKeys("tag")
                .extractingByKey("tag").extracting("tagName").isEqualTo("urgent");
    }

    @Test
    void dbIdFromNodeRefFindsTheNodeAndFailsForAnUnknownOne() {
        AlfrescoMetadataRepository repository = db.repository();
        assertThat(repository.getDBIdFromNodeRef("doc")).isEqualTo(3L);
        // the mapper reads the first row without checking that there is one
        assertThatThrownBy(() -> repository.getDBIdFromNodeRef("missing")).isInstanceOf(DataAccessException.class);
    }

    @Test
    void minCommitTimeCoversOnlyTheWorkspaceStoreAndIsNullWithoutNodes() {
        // the archive store's node 9 committed earlier, at 500
        assertThat(db.repository().getMinCommitTimeMs()).isEqualTo(1000L);
        // A second database without the fixture has no workspace nodes. It is dropped in finally,
        // so a failed assertion does not leave it on the server.
        TestDatabase empty = TestDatabase.create(server, false);
        try {
            assertThat(empty.repository().getMinCommitTimeMs()).isNull();
        } finally {
            empty.drop();
        }
    }

    /**
     * Keeps the repository's result order, which the containsExactly assertions on paged results
     * rely on.
     */
    private static List<Long> ids(List<AlfrescoNode> nodes) {
        return nodes.stream().map(AlfrescoNode::getId).toList();
    }
}
