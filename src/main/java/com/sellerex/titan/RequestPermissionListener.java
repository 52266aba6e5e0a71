package com.sellerex.titan;

/**
 * Told whether a runtime permission that the game asked for was granted.
 */
public interface RequestPermissionListener {
    void onPermissionResult(boolean granted);
}
