/*
 * Declares another empty abstract class in this package, with no members.
 */
package com.sellerex.titan;

abstract public class NativeHTTPClientManager_IA {
}
