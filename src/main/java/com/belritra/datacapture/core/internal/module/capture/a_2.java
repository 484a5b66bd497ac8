/*
 * Declares an empty abstract class with no members.
 */
package com.belritra.datacapture.core.internal.module.capture;

public abstract class a_2 {
}
