/*
 * Declares an empty abstract class with no members.
 */
package com.sellerex.titan;

public abstract class GameApp_IA {
}
