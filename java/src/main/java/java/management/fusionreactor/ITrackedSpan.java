/*
 * Wraps an underlying span object so callers can end it, rename it and add path-parameter
 * attributes.
 */
package java.management.fusionreactor;

public interface ITrackedSpan {
	public abstract Object getSpan();
	public abstract void end(long time);	
	public abstract void updateSpanName(String spanName);
	public abstract void setPathParameterAttribute(String key, String value);
}
