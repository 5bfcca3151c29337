// Stand-in for the platform's serialization helpers: JSON through Jackson (a data entity is
// written as the object of its property values, a reference as the object it refers to, a date as
// "yyyy-MM-dd HH:mm:ss" text), and Java serialization in Base64 text.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = createMapper();

    /** The data entities being written on this thread, so a reference back to one is written as its id. */
    private static final ThreadLocal<Set<DynamicObject>> WRITING =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    /** Set while a reference read here is written: its own unread references stay ids. */
    private static final ThreadLocal<Boolean> IN_REFERENCE = ThreadLocal.withInitial(() -> false);

    private SerializationUtils() {
    }

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        mapper.setTimeZone(TimeZone.getDefault());
        SimpleModule module = new SimpleModule();
        module.addSerializer(DynamicObject.class, new JsonSerializer<DynamicObject>() {
            @Override
            public void serialize(DynamicObject value, JsonGenerator gen, SerializerProvider serializers)
                    throws IOException {
                Set<DynamicObject> writing = WRITING.get();
                gen.writeStartObject();
                if (!writing.add(value)) {
                    gen.writeFieldName("id");
                    serializers.defaultSerializeValue(value.getPkValue(), gen);
                    gen.writeEndObject();
                    return;
                }
                try {
                    value.resolveReference();
                    boolean inReference = IN_REFERENCE.get();
                    for (Map.Entry<String, Object> e : value.values().entrySet()) {
                        gen.writeFieldName(e.getKey());
                        IDataEntityProperty p = value.getDataEntityType().getProperty(e.getKey());
                        if (!inReference && p instanceof BasedataProp && e.getValue() != null
                                && !(e.getValue() instanceof DynamicObject)) {
                            IN_REFERENCE.set(true);
                            try {
                                serializers.defaultSerializeValue(value.get(p), gen);
                            } finally {
                                IN_REFERENCE.set(false);
                            }
                        } else {
                            serializers.defaultSerializeValue(e.getValue(), gen);
                        }
                    }
                } finally {
                    writing.remove(value);
                }
                gen.writeEndObject();
            }
        });
        mapper.registerModule(module);
        return mapper;
    }

    public static ObjectMapper getObjectMapper2() {
        return MAPPER;
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> type) {
        try {
            return json == null ? null : (T) MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<?> elementType) {
        try {
            return json == null ? null
                    : MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A deep copy: through Java serialization, or through JSON for a class that is not serializable. */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Serializable) {
            return deSerializeFromBase64(serializeToBase64(value));
        }
        return (T) fromJsonString(toJsonString(value), value.getClass());
    }
}
