package java.management.fusionreactor;

/**
 * System helpers supplied by the agent; Management holds the one set.
 */
public interface ISystemUtils {
}
