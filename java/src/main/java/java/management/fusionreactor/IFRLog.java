package java.management.fusionreactor;

/**
 * The agent's log as seen from the boot class path; Management holds the one set.
 */
public interface IFRLog {
}
