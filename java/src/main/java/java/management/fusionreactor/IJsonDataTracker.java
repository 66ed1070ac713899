package java.management.fusionreactor;

/**
 * Tracks JSON request and response data for the agent; Management holds the one set.
 */
public interface IJsonDataTracker {
}
