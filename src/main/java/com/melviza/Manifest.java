package com.melviza;

public final class Manifest {
  public static final class permission {
    /**
     * The permission name is prefixed with the application ID, com.melviza.app.
     */
    public static final String C2D_MESSAGE = "com.melviza.app.permission.C2D_MESSAGE";
  }
}
