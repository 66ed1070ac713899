package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassWriter;

/**
 * A class writer that resolves the common super class of two types, when computing frames, through
 * the class loader of the class being written, by reading class files instead of loading classes.
 */
public class ClassLoaderAwareClassWriter extends ClassWriter {

    /**
     * Internal name returned whenever the hierarchy cannot be read, an interface is involved, or
     * no shared class is found.
     */
    private static final String OBJECT = "java/lang/Object";
    private final ClassLoader loader;

    public ClassLoaderAwareClassWriter(int flags, ClassLoader loader) {
        super(flags);
        this.loader = loader;
    }

    /**
     * Walks the superclass chain of type1 upward and returns the first class that type2 is
     * assignable to. For example, two sibling subclasses of one class give that class.
     */
    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        try {
            ClassInfo info1 = ClassInfo.loadClassInfo(type1, loader);
            ClassInfo info2 = ClassInfo.loadClassInfo(type2, loader);
            // A type the loader cannot read gives Object instead of failing frame computation for
            // the whole class.
            if (info1 == null || info2 == null) {
                return OBJECT;
            }
            if (info1.isAssignableFrom(info2)) {
                return type1;
            }
            if (info2.isAssignableFrom(info1)) {
                return type2;
            }
            // Walking a class chain cannot reach an interface, so a pair of unrelated types where
            // either one is an interface merges to Object.
            if (info1.isInterface() || info2.isInterface()) {
                return OBJECT;
            }
            // The walk starts at info1's superclass because info1 itself was already tested above.
            for (ClassInfo type = info1.getSuperclass(); type != null; type = type.getSuperclass()) {
                if (type.isAssignableFrom(info2)) {
                    return type.getClassName();
                }
            }
        } catch (Exception ignored) {
            // an unreadable hierarchy falls back to Object, which verifies for reference merges
        }
        return OBJECT;
    }
}
