package java.management.fusionreactor;

/**
 * Tomcat (Catalina) class loader log management supplied by the agent; Management holds the one set.
 */
public interface ICatalinaClassLoaderLogManager {
}
