/*
 * Declares the app's custom permission name as a constant for code references.
 */
package com.dradetra.magictags;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.magictags.thyng.permission.C2D_MESSAGE";
  }
}
