/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.sellerex.titan;

public abstract class TitanWebView_IA {

}
