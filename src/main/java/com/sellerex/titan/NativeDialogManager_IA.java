/*
 * Declares an empty abstract class in this package, with no members.
 */
package com.sellerex.titan;

public abstract class NativeDialogManager_IA {
}
