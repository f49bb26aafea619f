// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

/**
 * Thrown when JSON is well formed but does not hold what the model expects: a missing required
 * field, a value of the wrong JSON type, or a value that no parser matches.
 */
public class JsonContractException extends Exception {
    private static final long serialVersionUID = 1L;

    public JsonContractException(final String message) {
        super(message);
    }
}
