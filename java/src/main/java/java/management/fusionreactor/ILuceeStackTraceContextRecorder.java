/*
 * A factory whose single method hands callers a stack-frame recording context.
 */
package java.management.fusionreactor;

public interface ILuceeStackTraceContextRecorder {
	public ILuceeStackTraceContext createContext();
}
