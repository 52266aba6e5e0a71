/*
 * Keeps the last battery hash; updateIfNew stores a value and reports whether it differed from the
 * stored one.
 */
package com.sellerex.titan;

public abstract class BatteryInfoHash {
    public static int hash;

    public static boolean updateIfNew(int hash) {
        boolean retValue = false;

        if(BatteryInfoHash.hash != hash) {
            retValue = true;
        }

        BatteryInfoHash.hash = hash;

        return retValue;
    }
}
