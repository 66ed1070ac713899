package java.mixins.fusionreactor.api.micronaut;

/**
 * Holds the interface a Micronaut request exposes to the routing pointcut. No template is merged
 * here: the request pointcut that would give a request its transaction and start time is not part
 * of this agent, so no request implements it and the routing pointcut records nothing.
 */
public abstract class MicronautHttpRequest {

	/**
	 * The request's transaction, start time and the throwable trapped while answering it.
	 */
	public interface IFRMicronautHttpRequest {
		Throwable $fr$getResponseThrowable();
		/**
		 * Stores the throwable trapped while answering; it is read back through
		 * $fr$getResponseThrowable.
		 */
		void $fr$setResponseThrowable(Throwable throwable);
		/**
		 * Typed Object, so the interface carries no transaction type.
		 */
		Object $fr$getTransaction();
		long $fr$getStartTime();
	}
}
