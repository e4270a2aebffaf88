/*
 * Gson factory that answers requests for one base type with the adapter of a single registered
 * subtype, so that base type is read and written as that subtype. registerSubtype must be called
 * before Gson first asks for the base type, or create throws. Requests for any other type return
 * null, which tells Gson to try its other factories.
 */
package app.json;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

	// The type hierarchy root
	private final Class<?> baseType;
	// The sole registered subtype
	private Class<? extends T> singleSubType;
	
	
	public RuntimeTypeAdapterFactory(Class<?> baseType) {
		if (baseType == null)
			throw new NullPointerException();
		this.baseType = baseType;
	}
	
	
	public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
		return new RuntimeTypeAdapterFactory<T>(baseType);
	}
	
	
	@Override
	public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
		// Only an exact raw-type match is handled; subclasses of baseType fall through to null.
		if (type.getRawType() != baseType)
			return null;
		else if (singleSubType == null)
			throw new JsonIOException("cannot deserialize " + baseType + " subtype named "
					+ singleSubType + "; did you forget to register a subtype?");
		// getDelegateAdapter returns the adapter that Gson's factories after this one would give
		// for the subtype.
		TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(singleSubType));
		
		@SuppressWarnings("unchecked")
		TypeAdapter<R> result = (TypeAdapter<R>)delegate;
		
		return result;
	}
	
	
	public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> subtype) {
		if (subtype == null)
			throw new NullPointerException();
		// A later call replaces any earlier subtype; returning this allows chaining after of.
		singleSubType = subtype;
		return this;
	}
	
}
