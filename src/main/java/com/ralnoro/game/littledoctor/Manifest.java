/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.ralnoro.game.littledoctor;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.ralnoro.game.numberevolution.permission.C2D_MESSAGE";
  }
}
