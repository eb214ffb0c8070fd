/*
 * Kinds of request, also written as the "type" JSON field.
 */
package com.b.a.request;

public enum RequestType {
    CONDITIONAL_CODE,
    CONDITIONAL,
    RESTORE,
    START,
    CODE,
    VALIDATION
}
