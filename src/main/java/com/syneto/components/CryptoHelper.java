package com.syneto.components;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * CryptoHelper class contains utility methods used to enforce standardized data encryption rules.
 */
public final class CryptoHelper {

    private static final String ENCRYPTION_ALGORITHM = "AES";
    private static final String CIPHER_TRANSFORMATION = ENCRYPTION_ALGORITHM + "/CBC/PKCS5Padding";
    private static final String SECRET_KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String CLASS_NAME = "CryptoHelper";
    private static final String SALT = "SALT_PLACEHOLDER";
    private static final String INIT_VECTOR = "cM0xLQQz863hFyVc";
    private static final int PSWD_ITERATIONS = 10;
    private static final int KEY_SIZE = 128;

    /**
     * Encrypt a string object using AES encryption algorithm.
     *
     * @param value the string to be encrypted.
     * @param key the key used to encrypt the string object.
     * @return the string object in a encrypted form.
     * @throws Exception if an error occurred during encryption.
     */
    public static String encrypt(String value, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(key), getIvParameterSpec());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return new String(Base64.encodeBase64(encrypted, false));
    }

    /**
     * Decrypt a string object using AES encryption algorithm.
     *
     * @param encrypted the string encrypted.
     * @param key the key used to decrypt the string object.
     * @return the string object decrypted.
     * @throws Exception if an error occurred during decryption.
     */
    public static String decrypt(String encrypted, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(key), getIvParameterSpec());
        byte[] decoded = cipher.doFinal(Base64.decodeBase64(encrypted.getBytes()));
        return new String(decoded, StandardCharsets.UTF_8);
    }

    /**
     * Create a hash string object using SHA-256 algorithm.
     *
     * @param data the string to hashed.
     * @return the string object in a hash form.
     */
    public static String createHash(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            return new String(Hex.encodeHex(hash));

        } catch (NoSuchAlgorithmException e) {
            Log.e(CLASS_NAME, "createHash", "MessageDigest cannot find %s algorithm.", HASH_ALGORITHM);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Create a secret key spec object using PBKDF algorithm.
     *
     * @param password the password used to derive the key.
     * @return the derived secreted key spec.
     */
    private static SecretKeySpec getSecretKeySpec(String password) {
        byte[] encoded = new byte[0];
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM);
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SALT.getBytes(), PSWD_ITERATIONS, KEY_SIZE);
            encoded = factory.generateSecret(spec).getEncoded();

        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return new SecretKeySpec(encoded, ENCRYPTION_ALGORITHM);
    }

    /**
     * Get the initialization vector used for AES Encryption/Decryption.
     *
     * @return the initialization vector as a parameter spec.
     */
    private static IvParameterSpec getIvParameterSpec() {
        return new IvParameterSpec(INIT_VECTOR.getBytes());
    }
}
