/*
 * Collects SHA-1 digests of the running app's signing certificates as lowercase hex strings. On
 * Android P and later it reads SigningInfo, and it falls back to the older signatures field below
 * P or when that yields nothing. Digest bytes are joined through e_2$a, and any failure is
 * rethrown unchecked.
 */
package com.belritra.datacapture.core.internal.module.capture;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class e_2 {

  public static final e_2 a_5 = new e_2();

  private e_2() {
  }

  // Returns the lowercase hex SHA-1 digests of the app's signing certificates.
  public final List<String> a(final Context context) {
    try {
      Signature[] signatures = null;
      // SigningInfo and GET_SIGNING_CERTIFICATES exist only from API 28, so older devices go
      // straight to the fallback.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
            context.getPackageName(),
            PackageManager.GET_SIGNING_CERTIFICATES
        );
        SigningInfo signingInfo = packageInfo.signingInfo;
        if (signingInfo != null) {
          // With several signers, all current signers are hashed; with one signer, only the first
          // entry of the certificate history is hashed.
          if (signingInfo.hasMultipleSigners()) {
            signatures = signingInfo.getApkContentsSigners();
          } else {
            Signature signature = ArraysKt.firstOrNull(signingInfo.getSigningCertificateHistory());
            if (signature == null) {
              signatures = null;
            } else {
              signatures = new Signature[] { signature };
            }
          }
        }
      }
      // Also reached on P and later when signingInfo is null or its history is empty.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || signatures == null) {
        PackageInfo packageInfo = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        signatures = packageInfo.signatures;
      }
      if (signatures == null) {
        signatures = new Signature[0];
      }
      final Iterable<Signature> signatureIterable = ArraysKt.asIterable(signatures);
      final List<String> hashes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(signatureIterable, 10));
      for (final Signature signature : signatureIterable) {
        // A new MessageDigest for each certificate keeps digest state from carrying over, and the
        // 20 digest bytes become a 40-character string.
        final byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
        // The empty separator, prefix and postfix with limit -1 give plain concatenated hex with
        // no truncation.
        hashes.add(ArraysKt.joinToString(sha1, "", "", "", -1, "...", e_2$a.B));
      }
      return hashes;
    } catch (Throwable throwable) {
      // Checked exceptions such as PackageManager.NameNotFoundException pass through unwrapped;
      // rethrow never returns, and the throw keyword here only satisfies the compiler.
      throw rethrow(throwable);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
