package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class reader over class file bytes held in memory, so they can be read more than once.
 */
public class CachingClassReader extends ClassReader {

    public CachingClassReader(byte[] classFile) {
        super(classFile);
    }

    /**
     * Reads the whole stream and closes it.
     */
    public CachingClassReader(InputStream stream) throws IOException {
        super(readAll(stream));
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        // A missing resource arrives as a null stream and is reported as a class that cannot be
        // found rather than a NullPointerException.
        if (stream == null) {
            throw new IOException("Class not found");
        }
        // The stream is closed even when reading fails.
        try (InputStream in = stream) {
            return in.readAllBytes();
        }
    }
}
