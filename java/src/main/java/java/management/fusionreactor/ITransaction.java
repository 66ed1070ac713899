package java.management.fusionreactor;

/**
 * A transaction as seen from the boot class path: instrumented code in any class loader reaches the
 * agent's transaction through this view, and unwrap() hands back the agent's own object.
 */
public interface ITransaction {
	public String getDescription();

	public void setDescription(String value);

	public void setTrappedThrowable(Throwable throwable);

	/**
	 * The generic return lets callers assign without a cast; a wrong type fails with
	 * ClassCastException at the caller.
	 */
	public <T> T getInternalProperty(String key);

	public void setInternalProperty(String key, Object value);

	public void setProperty(String key, Object value);

	public void setTransactionName(String transactionName, String source);

	public long getTransactionId();

	public void link(long transactionId);

	public void link(ITransaction txn);

	public void close();

	/**
	 * Closes without overwriting the start and end times given to a synthetic transaction.
	 */
	public void closeAndRespectSyntheticTimings();

	public ITransaction getDeepestActiveChild();

	/**
	 * Typed Object because the agent's transaction class is not visible on the boot class path.
	 */
	public Object unwrap();
}
