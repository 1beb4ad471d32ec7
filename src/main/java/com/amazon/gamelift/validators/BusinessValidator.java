package com.amazon.gamelift.validators;

/**
 * Checks a parsed API input before its dispatcher acts on it; a request that cannot be served
 * throws InvalidRequestException.
 */
public interface BusinessValidator<T> {
    /**
     * Implementations here call getters on input at once, so input must be non-null.
     */
    void validate(T input);
}
