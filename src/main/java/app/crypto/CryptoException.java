/*
 * Checked exception that only wraps the underlying cause, with no message of its own.
 */
package app.crypto;

/**
 * Thrown by AesCipher when encryption or decryption fails (e.g. a wrong password).
 */
public class CryptoException extends Exception {
	public CryptoException(Throwable cause) {
		super(cause);
	}
}
