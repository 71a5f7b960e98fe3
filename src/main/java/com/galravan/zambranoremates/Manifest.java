package com.galravan.zambranoremates;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission name used for GCM C2D messages.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="com.galravan.zambranoremates.permission.C2D_MESSAGE";
  }
}
