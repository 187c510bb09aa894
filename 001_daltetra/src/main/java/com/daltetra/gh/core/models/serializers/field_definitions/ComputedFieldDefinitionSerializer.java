/*
 * Gson adapter for the FieldDefinition base type: it reads the computationType string, turns it
 * into a ComputationType constant, and has Gson build that constant's definition class from the
 * same JSON.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ComputedFieldDefinitionSerializer
		implements JsonDeserializer<FieldDefinition>, JsonSerializer<FieldDefinition> {
	@Override
	public FieldDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject obj = json.getAsJsonObject();
		// An unknown name makes valueOf throw IllegalArgumentException; a missing key makes
		// obj.get return null, so getAsString throws NullPointerException.
		ComputationType computationType = ComputationType.valueOf(obj.get("computationType").getAsString());

		return context.deserialize(json, computationType.getDefinitionClazz());
	}

	@Override
	public JsonElement serialize(FieldDefinition src, Type typeOfSrc, JsonSerializationContext context) {
		// Serializing by src.getClass() writes the concrete subclass's fields rather than only
		// those of FieldDefinition.
		return context.serialize(src, src.getClass());
	}
}
