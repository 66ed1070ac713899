package com.valbevan.fusionreactor.toolkit.rules;

/**
 * A test a value passes or not.
 *
 * @param <T> the type of value tested
 */
public interface IRule<T> {

    /**
     * True when the value passes this rule's test.
     */
    boolean matches(T value);
}
