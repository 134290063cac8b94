/*
 * Maps each user category to the string sent in the user-type custom dimension.
 */
package com.melviza.analytics;

public enum UserType {
    ANONYMOUS("anonymous"),
    PROSPECT("prospect"),
    SUBSCRIBER("subscriber");


    private final String value;

    UserType(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }
}
