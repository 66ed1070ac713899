/*
 * Receives recorded stack frames as class, method and location strings, with a recording flag.
 */
package java.management.fusionreactor;

public interface ILuceeStackTraceContext {
	public void recordFrame(String className, String methodName, String location);

	public boolean isRecording();
}
