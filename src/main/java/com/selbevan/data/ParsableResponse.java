package com.selbevan.data;

/**
 * Base for objects that are filled from a server response.
 */
public abstract class ParsableResponse {
    /**
     * Implementations fill this instance from JSON text; some ignore it.
     */
    public abstract void parse(String jsonString);
}
