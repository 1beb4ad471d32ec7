// Stand-in for the maker's library type of the same name, with only the members this program calls.
package com.amazonaws;

/**
 * An error reported by the service; getErrorMessage returns the bare message it was made with.
 */
public class AmazonServiceException extends RuntimeException {
    private final String errorMessage;

    public AmazonServiceException(String errorMessage) {
        // getMessage here is the bare message, while the SDK's adds service, status and request
        // details.
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
