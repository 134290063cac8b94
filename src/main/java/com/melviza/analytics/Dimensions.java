package com.melviza.analytics;

/**
 * Do NOT change the levels of the list. They represent the index of the dimension.
 */

public enum Dimensions {

    // RUK app, specific dimensions
    PAGE_ROUTE          (6),
    PAGE_OBJECT_TYPE    (7),
    PAGE_OBJECT_ID      (8),

    // Videos App
    VIDEO_ID            (1),
    VIDEO_TYPE          (2),
    VIDEO_BIT_RATE      (4),
    VIDEO_RESOLUTION    (5),
    //-------------------

    USER_TYPE           (3),

    // global dimensions
    DEVICE_VARIANT      (9),
    ;

    private final int levelCode;

    Dimensions(int levelCode) {
        this.levelCode = levelCode;
    }

    /**
     * For example, PAGE_ROUTE gives "dimension6". This is the key form AnalyticsManager reads from
     * params.
     */
    public String getStringValue() {
        return "dimension" + levelCode;
    }

    public int getValue() {
        return levelCode;
    }

    /**
     * Keys of the page dimensions that sendScreenEvent copies into screen views.
     */
    public String[] paramsDimensions() {
        return new String[] {PAGE_ROUTE.getStringValue(),PAGE_OBJECT_TYPE.getStringValue(),PAGE_OBJECT_ID.getStringValue()};
    }
}
