package org.alfresco.indexing.shared.opensearch;

import java.io.IOException;
import java.util.Map;

import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.opensearch.command.ContentIndexCmd;
import org.opensearch.client.json.JsonData;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.BuiltinScriptLanguage;
import org.opensearch.client.opensearch._types.Script;
import org.opensearch.client.opensearch.core.UpdateRequest;

/**
 * Stores the text content of a node on the node's document, keyed by node uuid.
 */
public class ElasticsearchContentModifyPort
{
    /** The text field: the content property's name with the colon encoded, like every property field. */
    public static final String CONTENT_FIELD = "cm%3Acontent";

    /** The version (epoch ms) of the text in {@link #CONTENT_FIELD}. */
    public static final String CONTENT_LAST_UPDATE_FIELD = "CONTENT_INDEXING_LAST_UPDATE";

    /**
     * Sets the text and its version unless the stored version is the same or newer, in which case
     * the update is a noop. It also runs on the empty upsert document when the document is missing.
     */
    static final String SCRIPT_SOURCE = ""
            + "def stored = ctx._source['" + CONTENT_LAST_UPDATE_FIELD + "'];"
            + "if (stored == null || stored < params.modifiedAt) {"
            + "  ctx._source['" + CONTENT_FIELD + "'] = params.text;"
            + "  ctx._source['" + CONTENT_LAST_UPDATE_FIELD + "'] = params.modifiedAt;"
            + "} else {"
            + "  ctx.op = 'noop';"
            + "}";

    private final OpenSearchClient openSearchClient;
    private final ElasticsearchProperties elasticsearchProperties;

    public ElasticsearchContentModifyPort(OpenSearchClient openSearchClient,
            ElasticsearchProperties elasticsearchProperties)
    {
        this.openSearchClient = openSearchClient;
        this.elasticsearchProperties = elasticsearchProperties;
    }

    /**
     * Upserts the text of the command's node; other fields of the document are kept.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void upsertContent(ContentIndexCmd cmd) throws IOException
    {
        Script script = new Script.Builder().inline(i -> i
                .lang(l -> l.builtin(BuiltinScriptLanguage.Painless))
                .source(SCRIPT_SOURCE)
                .params(Map.of("text", JsonData.of(cmd.text()), "modifiedAt", JsonData.of(cmd.modifiedAt()))))
                .build();
        UpdateRequest<Map, Map> request = new UpdateRequest.Builder<Map, Map>()
                .index(elasticsearchProperties.getIndexName())
                .id(cmd.uuid())
                .script(script)
                .scriptedUpsert(true)
                .upsert(Map.of())
                .build();
        openSearchClient.update(request, Map.class);
    }
}
