package com.minetra.xquery.serialization;

/**
 * Creates instances of {@link Serializer} objects.
 * 
 */
public abstract class SerializerFactory {

	/**
	 * SerializerFactory is abstract, so an empty anonymous subclass is returned.
	 */
	public static SerializerFactory create() {
		return new SerializerFactory() {
			// leave empty
		};
	}

	public Serializer getSerializer() {
		return SerializationOptionsFactory.createSerializer();
	}
}
