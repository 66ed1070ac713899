package com.valbevan.fusionreactor.agent.transformer.mixin;

import java.io.IOException;
import java.io.InputStream;

/**
 * A mixin template (a java.mixins class on the boot class path): the class, read by reflection for
 * its annotations, and the source of its class file, read for the code that is copied.
 */
public class Mixin {

    final Class<?> clazz;
    /**
     * A source rather than an open stream, so each read opens a fresh stream.
     */
    final ClassFileSource stream;

    public Mixin(Class<?> clazz) {
        this.clazz = clazz;
        // For example, class a.b.C gives the resource "a/b/C.class".
        String resource = clazz.getName().replace('.', '/') + ".class";
        // The system loader delegates resource lookups to the boot class path the template is on.
        this.stream = () -> ClassLoader.getSystemResourceAsStream(resource);
    }

    /**
     * Opens the template's class file.
     */
    interface ClassFileSource {
        InputStream getStream() throws IOException;
    }

    @Override
    public String toString() {
        return clazz.getName();
    }
}
