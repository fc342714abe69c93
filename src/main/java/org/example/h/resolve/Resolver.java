/*
 * Contract for turning a raw string value into its resolved string form.
 */
package org.example.h.resolve;

public interface Resolver {
    String resolve(String rawValue);
}
