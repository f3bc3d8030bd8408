/*
 * Central Gson setup that writes UpdateType as its integer code and reads it back from a JSON
 * number. builder() returns a freshly configured builder for callers that need extra options.
 * getInstance() returns a single Gson built from that builder when the class loads.
 */
package no.dordano.fkmobile.plugin.android.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;

public final class FkGson {

    private FkGson() {
    }

    /**
     * Returns a new builder on every call, so options a caller adds, such as serializeNulls, never
     * affect the shared instance.
     */
    public static GsonBuilder builder() {
        return new GsonBuilder()
                .registerTypeAdapter(UpdateType.class, new UpdateTypeConverter());
    }

    private static Gson instance = builder().create();

    public static Gson getInstance() {
        return instance;
    }

    private static class UpdateTypeConverter implements JsonSerializer<UpdateType>, JsonDeserializer<UpdateType> {

        @Override
        public UpdateType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return UpdateType.parse(json.getAsInt());
        }

        @Override
        public JsonElement serialize(UpdateType type, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(type.getCode());
        }
    }

}
