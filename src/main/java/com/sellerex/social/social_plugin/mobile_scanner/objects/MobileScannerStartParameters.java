/*
 * Immutable value holder for scanner start settings: a width and height as doubles, an integer
 * rotation and a long id, all set once by the constructor and read back through getters.
 */
package com.sellerex.social.social_plugin.mobile_scanner.objects;

public final class MobileScannerStartParameters {
  public final double width;
  public final double height;
  public final int rotation;
  public final long id;

  public MobileScannerStartParameters(double width, double height, int rotation, long id) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
    this.id = id;
  }

  public final double getHeight() {
    return this.height;
  }

  public final long getId() {
    return this.id;
  }

  public final int getRotation() {
    return this.rotation;
  }

  public final double getWidth() {
    return this.width;
  }
}
