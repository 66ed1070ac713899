package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.toolkit.rules.IRule;
import com.valbevan.fusionreactor.toolkit.rules.StringPatternMatchRule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Settings and checks shared by the transformers.
 */
public class TransformerUtils {

    /**
     * Whether frames are recomputed for every class, whatever its version.
     */
    public static boolean COMPUTE_FRAMES = false;

    /**
     * Class files of this major version or later get their frames recomputed (they need stack map
     * frames from version 50 on).
     */
    public static int COMPUTE_ON_CLASS_VERSION = Opcodes.V1_6;

    /**
     * System property naming a folder into which transformed classes are written, for debugging.
     */
    private static final String SAVE_CLASSES_PROPERTY = "fr.transformer.save.dir";

    /**
     * Regular expressions on the dotted class name of classes never transformed: the agent, the
     * boot bridge, and the JDK's own internals, which the transformers themselves use.
     */
    private static final String[] EXCLUDED_CLASSES = {
            "com\\.valbevan\\..*",
            "java\\.management\\.fusionreactor\\..*",
            "java\\.mixins\\.fusionreactor\\..*",
            "java\\.lang\\..*",
            "sun\\..*",
            "jdk\\..*",
            "com\\.sun\\..*",
    };

    /**
     * Class loaders that only define generated reflection accessors.
     */
    private static final Set<String> EXCLUDED_CLASSLOADERS = Set.of(
            "jdk.internal.reflect.DelegatingClassLoader",
            "sun.reflect.DelegatingClassLoader");

    public static Set<IRule<String>> getExclusionRules() {
        // A LinkedHashSet keeps the array order, so rules are tried in the order listed.
        Set<IRule<String>> rules = new LinkedHashSet<>();
        for (String pattern : EXCLUDED_CLASSES) {
            rules.add(new StringPatternMatchRule(pattern));
        }
        return rules;
    }

    public static boolean isExcludedClassloader(ClassLoader loader) {
        // Loaders are compared by class name, so neither loader class has to be loadable. A null
        // (bootstrap) loader is never excluded.
        return loader != null && EXCLUDED_CLASSLOADERS.contains(loader.getClass().getName());
    }

    /**
     * @param className internal name, e.g. "a/b/C"; the rules test its dotted form
     */
    public static boolean isExcludedClass(String className, List<IRule<String>> rules) {
        // For example, "java/lang/String" becomes "java.lang.String", which "java\\.lang\\..*"
        // matches.
        String dottedName = className.replace('/', '.');
        for (IRule<String> rule : rules) {
            if (rule.matches(dottedName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the bytes of a transformed class under the folder, or, when folder is null, under the
     * folder the system property names; does nothing when there is none.
     */
    public static void saveClass(File folder, String className, byte[] bytes) {
        if (folder == null) {
            String property = System.getProperty(SAVE_CLASSES_PROPERTY);
            if (property == null) {
                return;
            }
            folder = new File(property);
        }
        // The internal name keeps its slashes, so "a/b/C" is written to folder/a/b/C.class.
        File file = new File(folder, className + ".class");
        try {
            // The result of mkdirs is not checked; a folder that cannot be made shows up as an
            // IOException from the write.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            // A failed save is only logged; the transformation itself goes on.
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.WARNING, "Cannot save class " + className, e);
        }
    }
}
