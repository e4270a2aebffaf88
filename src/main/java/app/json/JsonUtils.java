/*
 * Builds Gson instances that drop annotated fields in only one direction of conversion, and
 * re-indents JSON object text. The two factory methods share the same pair of exclusion strategies
 * and differ only in which one guards writing and which guards reading. Each call returns a new
 * Gson; none is cached.
 */
package app.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class JsonUtils {
	
	/**
	 * Fields marked ResponseField are left out when writing, and fields marked RequestField are left
	 * out when reading.
	 */
	public static final Gson createGson() {
		return new GsonBuilder()
				.addSerializationExclusionStrategy(new AnnotationExclusionStrategy())
				.addDeserializationExclusionStrategy(new AlternateAnnotationExclusionStrategy())
				.create();
	}
	
	
	/**
	 * The two strategies trade places here, so ResponseField fields are dropped when reading and
	 * RequestField fields when writing.
	 */
	public static final Gson createAlternateGson() {
		return new GsonBuilder()
				.addSerializationExclusionStrategy(new AlternateAnnotationExclusionStrategy())
				.addDeserializationExclusionStrategy(new AnnotationExclusionStrategy())
				.create();
	}
	
	
	public static final String prettyPrintJson(String s) {
		// Null or empty input returns "" without parsing.
		if (s == null || s.length() <= 0)
			return "";
		try {
			// getAsJsonObject throws for a top-level array or primitive; the empty catch then
			// returns the input unchanged, as it does for text that fails to parse.
			JsonObject json = new JsonParser().parse(s).getAsJsonObject();
			GsonBuilder gb = new GsonBuilder();
			gb.setPrettyPrinting();
			gb.disableHtmlEscaping();
			Gson gson = gb.create();
			s = gson.toJson(json);
		} catch(Exception e) {}
		return s;
	}
	
	
	private static class AnnotationExclusionStrategy implements ExclusionStrategy {
		
		public final Class<?> skippedClass = null;
		
		
		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			// skippedClass is always null, so this is true only for a null argument; in practice
			// filtering happens per field.
			return clazz == skippedClass;
		}
		
		
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getAnnotation(annotation.ResponseField.class) != null;
		}
		
	}
	
	
	private static class AlternateAnnotationExclusionStrategy implements ExclusionStrategy {
		
		public final Class<?> skippedClass = null;
		
		
		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return clazz == skippedClass;
		}
		
		
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getAnnotation(annotation.RequestField.class) != null;
		}
		
	}
	
}
