/*
 * Lets Gson read JSON declared as one base class into the subclass that a label field names, and
 * write such values back. Labels are registered with registerSubtype before the factory is given
 * to Gson. Reading parses the whole object into a tree, looks up its label, and hands the tree to
 * the adapter that Gson would use for that subtype without this factory.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes values declared as the base type as the subtype that a type field names: the
 * field's value in the JSON is the label each subtype was registered with. Writing uses the
 * value's own class, whose fields include the type field.
 */
public class TypeFieldAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<?> baseType;
    private final String typeFieldName;
    /**
     * Maps each label to its subtype in registration order; registering a label again replaces its
     * subtype.
     */
    private final Map<String, Class<? extends T>> subtypes = new LinkedHashMap<>();

    public TypeFieldAdapterFactory(Class<?> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public TypeFieldAdapterFactory<T> registerSubtype(Class<? extends T> subtype, String label) {
        subtypes.put(label, subtype);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
        // Only the exact base class matches, so a subtype requested directly goes to Gson's other
        // adapters.
        if (type.getRawType() != baseType) return null;
        final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
        // getDelegateAdapter skips this factory, so the subtype's own adapter is used and the
        // adapters never call back into themselves.
        final TypeAdapterFactory skip = this;
        return new TypeAdapter<R>() {
            @Override
            @SuppressWarnings("unchecked")
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                // The adapter is chosen by the runtime class, so a base-typed value keeps all of
                // its subtype's fields; no label is added here.
                TypeAdapter<R> delegate = (TypeAdapter<R>) gson.getDelegateAdapter(skip, TypeToken.get(value.getClass()));
                delegate.write(out, value);
            }

            @Override
            @SuppressWarnings("unchecked")
            public R read(JsonReader in) throws IOException {
                JsonElement element = elements.read(in);
                if (element == null || element.isJsonNull()) return null;
                // getAsJsonObject throws IllegalStateException for an array or a primitive.
                JsonObject object = element.getAsJsonObject();
                JsonElement label = object.get(typeFieldName);
                // A missing label field or an unregistered label leaves subtype null. For example,
                // the label "card" with only "qr" registered throws below.
                Class<? extends T> subtype = label == null ? null : subtypes.get(label.getAsString());
                if (subtype == null) {
                    throw new JsonParseException("cannot read " + baseType + ": no subtype for "
                            + typeFieldName + " " + label);
                }
                // The tree that was already read is converted, so the reader is not read twice,
                // and the label stays in the object like any other field.
                return (R) gson.getDelegateAdapter(skip, TypeToken.get(subtype)).fromJsonTree(object);
            }
        };
    }
}
