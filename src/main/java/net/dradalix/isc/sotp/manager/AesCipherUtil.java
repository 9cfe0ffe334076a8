/*
 * Symmetric AES helpers that turn text into Base64 ciphertext and back, all using CBC with PKCS5
 * padding and a caller-supplied IV. Depending on the method, the key comes from the UTF-8 bytes of
 * a key string, from Base64 text, or from raw bytes, and its byte length must be a valid AES size
 * (16, 24 or 32). None of the methods throw on cipher failures: the error is logged or printed and
 * null is returned, so every caller has to check for null before using the result.
 */
package net.dradalix.isc.sotp.manager;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.ErrorLogger;

public abstract class AesCipherUtil {

    /**
     * Reverses encryptAes, which needs the same key string and IV. The value is Base64 text
     * decoded before decryption, and the plaintext bytes become a String in the platform default
     * charset.
     */
    public static String decryptAes(String key, String value, IvParameterSpec ivCode) {
        try {
            // A key string of 16 ASCII characters gives AES-128; any other byte length makes init
            // throw, which is caught below and yields null.
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivCode);
            byte[] bytes = cipher.doFinal(Base64.decodeBase64(value));
            return new String(bytes);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            ErrorLogger.log(e, "Decrypt Exception");
            return null;
        }
    }

    /**
     * The key is Base64-decoded before use, and the ciphertext is Base32 rather than
     * Base64-encoded.
     */
    public static String decryptBase32Aes(String key, String value, IvParameterSpec ivCode) {
        try {
            // The key here is Base64 text, so for example 24 Base64 characters decode to 16 key
            // bytes.
            SecretKeySpec skeySpec = new SecretKeySpec(Base64.decodeBase64(key.getBytes("UTF-8")), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivCode);
            byte[] bytes = cipher.doFinal(new Base32().decode(value));
            return new String(bytes);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            ErrorLogger.log(e, "Encrypt Base32 Exception");
            return null;
        }
    }

    public static String encryptAes(String key, String value, IvParameterSpec ivCode) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivCode);

            // Plaintext bytes come from the default charset, and the Base64 result is what
            // decryptAes expects as input.
            byte[] encrypted = cipher.doFinal(value.getBytes());
            return Base64.encodeBase64String(encrypted);

        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            ErrorLogger.log(e, "Encrypt Exception");
            return null;
        }
    }

    /**
     * Works like encryptAes, but the key bytes are passed in directly instead of being taken from
     * a string.
     */
    public static String encryptRawKeyAes(byte[] raw, String value, IvParameterSpec ivCode) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivCode);

            byte[] encrypted = cipher.doFinal(value.getBytes());
            return Base64.encodeBase64String(encrypted);

        } catch (Exception e) {
            // Any exception, including one from a null value, is only printed, not sent to
            // ErrorLogger, and gives null.
            e.printStackTrace();
            return null;
        }
    }
}
