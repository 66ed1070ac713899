package com.valbevan.fusionreactor.agent.advice;

/**
 * Creates {@link IAdvice} instances.
 */
public interface IAdviceFactory {
    /**
     * Returns an {@link IAdvice} instance for the given arguments.
     *
     * @param args the advice arguments
     *
     * @return the advice instance
     */
    IAdvice getAdvice(Object[] args);

    /**
     * Returns an {@link IAdvice} instance for the given arguments.
     * <p>
     * The default implementation is not supported and throws.
     *
     * @param args  the advice arguments
     * @param start extra flag for the advice
     *
     * @return the advice instance
     */
    default IAdvice getAdvice(Object[] args, boolean start) {
        // Factories that only support the one-argument form keep this default and reject the
        // flagged form.
        throw new UnsupportedOperationException();
    }
}
