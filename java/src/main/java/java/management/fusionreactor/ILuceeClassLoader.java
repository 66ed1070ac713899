package java.management.fusionreactor;

/**
 * Lucee class loading support supplied by the agent; Management holds the one set.
 */
public interface ILuceeClassLoader {
}
