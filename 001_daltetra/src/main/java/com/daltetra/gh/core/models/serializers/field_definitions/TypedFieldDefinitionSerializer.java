/*
 * Base Gson adapter shared by the per-type serializers: it reads sourceType from the JSON object,
 * asks the subclass for its stored or computed definition class, and has Gson build that class
 * from the same JSON. Writing uses the runtime class so that subclass fields are kept.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public abstract class TypedFieldDefinitionSerializer<FD extends FieldDefinition>
		implements JsonDeserializer<FD>, JsonSerializer<FD> {
	@Override
	public FD deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject obj = json.getAsJsonObject();
		JsonElement sourceTypeJson = obj.get("sourceType");
		// An object with no sourceType key defaults to STORE, and an unknown name makes valueOf
		// throw IllegalArgumentException.
		SourceType sourceType = sourceTypeJson != null ? SourceType.valueOf(sourceTypeJson.getAsString())
				: SourceType.STORE;

		// Any SourceType other than STORE selects the computed class.
		Class<? extends FD> clazz = (sourceType == SourceType.STORE) ? getStoredFieldDefinition()
				: getComputedFieldDefinition();

		return context.deserialize(json, clazz);
	}

	@Override
	public JsonElement serialize(FD src, Type typeOfSrc, JsonSerializationContext context) {
		return context.serialize(src, src.getClass());
	}

	protected abstract Class<? extends FD> getStoredFieldDefinition();

	protected abstract Class<? extends FD> getComputedFieldDefinition();
}
