// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

/**
 * An enum whose constants stand for the exact strings found in JSON.
 */
public interface NamedEnum {
    /**
     * @return the JSON string of this constant.
     */
    String getValue();
}
