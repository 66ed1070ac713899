package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;

/**
 * The type hierarchy of a class, read from class file bytes through a class loader's resources, so
 * no class is loaded (a transformer must not load the classes it is asked about).
 */
public class ClassInfo {

    private final String className;
    private final ClassLoader loader;
    private final String superName;
    private final String[] interfaces;
    private final boolean isInterface;

    public ClassInfo(String className, ClassLoader loader, ClassReader classReader) {
        this.className = className;
        this.loader = loader;
        this.superName = classReader.getSuperName();
        this.interfaces = classReader.getInterfaces();
        this.isInterface = (classReader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
    }

    /**
     * @param internalName e.g. "a/b/C"
     * @param loader the loader whose resources hold the class; null for the boot class path
     * @return the class's info, or null when its bytes cannot be found
     */
    public static ClassInfo loadClassInfo(String internalName, ClassLoader loader) throws IOException {
        String resource = internalName + ".class";
        // With a null loader the lookup goes through the system class loader, which delegates to
        // the boot loader first.
        InputStream stream = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
        if (stream == null) {
            return null;
        }
        return new ClassInfo(internalName, loader, new CachingClassReader(stream));
    }

    public String getClassName() {
        return className;
    }

    public boolean isInterface() {
        return isInterface;
    }

    /**
     * @return the super class, or null for java/lang/Object or when it cannot be read
     */
    public ClassInfo getSuperclass() throws IOException {
        // superName is null only for java/lang/Object; an unreadable super class also yields null,
        // which ends any walk up the chain.
        return superName == null ? null : loadClassInfo(superName, loader);
    }

    /**
     * True when this type is, extends or implements the given interface, anywhere in its hierarchy.
     */
    public boolean implementsInterface(ClassInfo interfaceInfo) throws IOException {
        // Types are compared by internal name only; their loaders are not compared.
        if (className.equals(interfaceInfo.className)) {
            return true;
        }
        for (String name : interfaces) {
            // Interfaces are read through this class's loader; one that cannot be found counts as
            // not matching rather than failing.
            ClassInfo info = loadClassInfo(name, loader);
            if (info != null && info.implementsInterface(interfaceInfo)) {
                return true;
            }
        }
        ClassInfo superclass = getSuperclass();
        return superclass != null && superclass.implementsInterface(interfaceInfo);
    }

    /**
     * True when a value of type other can be assigned to this type.
     */
    public boolean isAssignableFrom(ClassInfo other) throws IOException {
        // For an interface target, assignability means other implements it anywhere in its
        // hierarchy.
        if (isInterface) {
            return other.implementsInterface(this);
        }
        // Walks other's super class chain, reading one class file per step, until a name matches
        // or the chain ends.
        for (ClassInfo type = other; type != null; type = type.getSuperclass()) {
            if (type.className.equals(className)) {
                return true;
            }
        }
        return false;
    }
}
