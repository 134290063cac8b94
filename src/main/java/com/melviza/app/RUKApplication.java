package com.melviza.app;

/**
 * Adds nothing of its own and reuses com.melviza.RUKApplication as it is.
 */
public class RUKApplication extends com.melviza.RUKApplication {
}
