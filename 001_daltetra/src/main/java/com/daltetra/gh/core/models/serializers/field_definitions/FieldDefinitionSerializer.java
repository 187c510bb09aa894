/*
 * Gson adapter that sends a FieldDefinition to its concrete class by the fieldType string: the
 * name becomes a FieldType constant, and Gson builds that constant's definition class from the
 * same JSON, while writing uses the object's runtime class.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public enum FieldDefinitionSerializer
		implements JsonDeserializer<FieldDefinition>, JsonSerializer<FieldDefinition> {
	/**
	 * The single enum constant is one shared, stateless instance to register with Gson.
	 */
	INSTANCE;

	@Override
	public FieldDefinition deserialize(JsonElement jsonElement, Type type,
			JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
		JsonObject obj = jsonElement.getAsJsonObject();
		// A missing fieldType makes getAsString run on null and throw, and an unknown name makes
		// valueOf throw IllegalArgumentException.
		FieldType fieldType = FieldType.valueOf(obj.get("fieldType").getAsString());

		return jsonDeserializationContext.deserialize(jsonElement, fieldType.getDefinitionClazz());
	}

	@Override
	public JsonElement serialize(FieldDefinition src, Type typeOfSrc, JsonSerializationContext context) {
		return context.serialize(src, src.getClass());
	}
}
