/*
 * Holds permission name strings as constants inside a nested class named permission.
 */
package com.alrefen.imcreader;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.im.craftseller.permission.C2D_MESSAGE";
    public static final String UA_DATA="com.im.craftseller.permission.UA_DATA";
  }
}
