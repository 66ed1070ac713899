package java.management.fusionreactor;

/**
 * Tracks application logging for the agent; Management holds the one set.
 */
public interface ILogTracker {
}
