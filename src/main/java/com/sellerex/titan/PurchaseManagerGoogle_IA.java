/*
 * Declares an empty abstract class with no members in this package.
 */
package com.sellerex.titan;

public abstract class PurchaseManagerGoogle_IA {
}
