package com.valbevan.fusionreactor.api;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * The agent's version, read from the manifest of the agent jar: Implementation-Version and
 * Implementation-Build. Outside a jar (a class folder) both are "unknown".
 */
public class ManifestVersion implements IVersion {

    private final String version;
    private final String build;

    public ManifestVersion() {
        String v = null;
        String b = null;
        try {
            // toURI decodes escapes such as spaces; outside a jar the location is a folder and
            // isFile() is false.
            File jar = new File(ManifestVersion.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (jar.isFile()) {
                try (JarFile file = new JarFile(jar)) {
                    // getManifest returns null for a jar without a manifest; the resulting
                    // exception is caught below.
                    Attributes main = file.getManifest().getMainAttributes();
                    v = main.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                    b = main.getValue("Implementation-Build");
                }
            }
        } catch (Exception e) {
            // no readable manifest: the version stays unknown
        }
        // Neither field is ever null.
        this.version = v != null ? v : "unknown";
        this.build = b != null ? b : "unknown";
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getBuildString() {
        return build;
    }
}
