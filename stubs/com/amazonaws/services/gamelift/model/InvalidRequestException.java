// Stand-in for the maker's library type of the same name, with only the members this program calls.
package com.amazonaws.services.gamelift.model;

import com.amazonaws.AmazonServiceException;

/**
 * This extends AmazonServiceException directly, while in the SDK AmazonGameLiftException sits
 * between.
 */
public class InvalidRequestException extends AmazonServiceException {
    public InvalidRequestException(String message) {
        super(message);
    }
}
