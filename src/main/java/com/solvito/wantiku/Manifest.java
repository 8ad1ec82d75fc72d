/*
 * Holds custom permission name strings as compile-time constants, grouped in a nested class named
 * permission.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.solvito.tgjiaoshi.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE="com.solvito.tgjiaoshi.permission.MIPUSH_RECEIVE";
    /**
     * A field may share its name with its enclosing class in Java.
     */
    public static final String permission="com.solvito.custom.permission";
  }
}
