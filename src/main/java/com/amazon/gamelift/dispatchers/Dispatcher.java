/*
 * Contract for one API operation: JSON request string in, JSON response string out.
 */
package com.amazon.gamelift.dispatchers;

public interface Dispatcher {
  String enact(String jsonInput);
}
