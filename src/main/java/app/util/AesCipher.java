/*
 * Encrypts and decrypts bytes, strings and streams with AES in CBC mode under a key derived from a
 * text secret. Every encrypted output starts with a fresh random 16-byte IV followed by the
 * ciphertext, and the decrypt side strips that first block again. All methods share one Cipher
 * object, which each call re-initialises before use. Strings are converted as UTF-8 in both
 * directions.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.CryptoException;

public class AesCipher
{
    private final MessageDigest digest;
    private final Cipher cipher;
    private final SecretKeySpec keySpec;
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    public AesCipher(String key) throws CryptoException {
        try {
            digest = MessageDigest.getInstance("SHA-256");
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // SHA-256 turns a key string of any length into 32 bytes, so the key is always AES-256
            // and the same string always yields the same key.
            byte[] bytes = digest.digest(key.getBytes(CHARSET));
            this.keySpec = new SecretKeySpec(bytes, "AES");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new CryptoException(e);
        }
    }


    private void randomIv(byte[] iv) {
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
    }

    // The first block carries the IV; decrypting with a random IV only garbles that block, which is dropped
    public byte[] decrypt(byte[] bytes) throws CryptoException {
        try {
            byte[] iv = new byte[16];
            randomIv(iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(bytes);
            // Example: a 5-byte message encrypts to 32 bytes (the IV plus one padded block);
            // decrypting those gives a 16-byte garbled block plus the 5 bytes, and dropping 16
            // leaves the message.
            byte[] out = new byte[decrypted.length - 16];
            System.arraycopy(decrypted, 16, out, 0, out.length);
            return out;
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            throw new CryptoException(e);
        }
    }

    public InputStream decryptStream(InputStream stream) throws CryptoException {
        try {
            byte[] iv = new byte[16];
            randomIv(iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            CipherInputStream cipherStream = new CipherInputStream(stream, cipher);
            // Reads and discards the first 16 decrypted bytes, the garbled IV block, so the
            // caller's first read starts at the plaintext.
            cipherStream.read(new byte[16]);
            return cipherStream;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IOException e) {
            throw new CryptoException(e);
        }
    }

    public String decryptToString(byte[] bytes) throws CryptoException {
        return new String(decrypt(bytes), CHARSET);
    }

    public byte[] encrypt(String string) throws CryptoException {
        return encrypt(string.getBytes(CHARSET));
    }

    public byte[] encrypt(byte[] bytes) throws CryptoException {
        try {
            byte[] iv = new byte[16];
            randomIv(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            // PKCS5 padding always adds 1 to 16 bytes, so an empty input still gives one 16-byte
            // block and a 32-byte result.
            byte[] encrypted = cipher.doFinal(bytes);
            byte[] out = new byte[encrypted.length + 16];
            // The IV goes in front unencrypted; decrypt and decryptStream depend on this layout to
            // find the plaintext after the first block.
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(encrypted, 0, out, 16, encrypted.length);
            return out;
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            throw new CryptoException(e);
        }
    }

    public OutputStream encryptStream(OutputStream stream) throws CryptoException {
        try {
            byte[] iv = new byte[16];
            randomIv(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            // The IV is written in clear before any ciphertext, and the caller must close the
            // returned stream so the final padded block is written.
            stream.write(iv);
            return new CipherOutputStream(stream, cipher);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IOException e) {
            throw new CryptoException(e);
        }
    }
}
