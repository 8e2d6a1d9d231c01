/*
 * Request body that holds one serializable object, or a collection of them, as UTF-8 JSON bytes.
 * The reported type is always application/json. The indent argument of the single-item
 * constructor is passed only to toJsonBytes.
 */
package nl.zendefen.core.io.network.http.core.content;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import nl.zendefen.core.utils.json.SerializableBase;

public class JsonContent extends ByteArrayContent {
    public JsonContent(SerializableBase item, String indent, boolean serializeNulls) throws IOException {
        super(item.toJsonBytes(indent, serializeNulls));
    }

    /**
     * With serializeNulls, null fields are written as JSON null instead of being left out. The
     * collection becomes a JSON array, for example "[{...},{...}]" for two items.
     */
    private static byte[] itemsToJsonBytes(Collection<? extends SerializableBase> items, boolean serializeNulls) {
        GsonBuilder builder = SerializableBase.createDefaultGsonBuilder();
        if(serializeNulls) {
            builder.serializeNulls();
        }

        String jsonStr = builder.create().toJson(items);
        return jsonStr.getBytes(StandardCharsets.UTF_8);
    }

    public JsonContent(Collection<? extends SerializableBase> items, boolean serializeNulls) throws IOException {
        super(itemsToJsonBytes(items, serializeNulls));
    }

    @Override
    public String getContentType() {
        return "application/json";
    }
}
