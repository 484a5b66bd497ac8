/*
 * Singleton one-argument function that turns a Number into two lowercase hex digits of its byte
 * value; e_2 uses it as the per-byte transform when joining a digest.
 */
package com.belritra.datacapture.core.internal.module.capture;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

final class e_2$a extends Lambda implements Function1 {

  public static final e_2$a B = new e_2$a();

  e_2$a() {
    super(1);
  }

  @Override
  public final Object invoke(Object p1) {
    byte p1byte = ((Number)p1).byteValue();
    // The formatter treats a negative byte as unsigned, so -1 gives "ff" and 10 gives "0a".
    return String.format("%02x", Arrays.copyOf(new Object[] { p1byte },1));
  }
}
