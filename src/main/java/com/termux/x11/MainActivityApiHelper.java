/*
 * Abstract class with no members, so it cannot be instantiated and declares nothing.
 */
package com.termux.x11;

public abstract class MainActivityApiHelper {
}
