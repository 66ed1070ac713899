package com.valbevan.fusionreactor.osgi;

/**
 * Turns serialized text into objects of a given class.
 */
public interface IJsonSerializer {

    /**
     * The text formats read.
     */
    enum Type {
        Json
    }

    /**
     * Reads data into a new instance of clazz.
     */
    Object deserialize(String data, Type type, Class<?> clazz);
}
