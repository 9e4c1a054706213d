/*
 * Encrypts strings with AES in CBC mode, using a key derived from a password by PBKDF2, and hashes
 * strings with SHA-256 into lowercase hex. encrypt always writes the prefixed format, with a fresh
 * random salt and vector for each value. decrypt reads that format and also the unprefixed one,
 * which uses a single fixed salt, vector and iteration count. Both paths share getSecretKeySpec,
 * so a value decrypts only with the same password string that was used to encrypt it.
 */
package com.syneto.components;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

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
    // Salt, vector and iterations of values stored before each value got its own; read only.
    private static final String SALT = "SALT_PLACEHOLDER";
    private static final String INIT_VECTOR = "cM0xLQQz863hFyVc";
    private static final int PSWD_ITERATIONS = 10;
    // Marks a value stored as Base64(salt + vector + encrypted bytes).
    private static final String SALTED_PREFIX = "s1:";
    /**
     * Iterations and salt size for the prefixed format are not stored in the value, so changing
     * either makes every existing prefixed value unreadable.
     */
    private static final int SALTED_ITERATIONS = 10000;
    private static final int SALT_SIZE = 16;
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
        // One random draw fills 32 bytes: bytes 0-15 feed key derivation and bytes 16-31 become
        // the CBC vector.
        byte[] salted = new byte[2 * SALT_SIZE];
        new SecureRandom().nextBytes(salted);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(key, Arrays.copyOf(salted, SALT_SIZE), SALTED_ITERATIONS),
                new IvParameterSpec(salted, SALT_SIZE, SALT_SIZE));
        // UTF-8 matches what decrypt uses, so non-ASCII text comes back exactly. PKCS5 padding
        // rounds the output up to the next multiple of 16: 5 bytes give 16, and 16 bytes give 32.
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Growing the buffer keeps the salt and vector at the front, and the cipher text goes at
        // offset 32, so the payload is 32 + n bytes.
        salted = Arrays.copyOf(salted, salted.length + encrypted.length);
        System.arraycopy(encrypted, 0, salted, 2 * SALT_SIZE, encrypted.length);
        // Base64 without line breaks keeps the value on one line; the prefix is what decrypt
        // checks to choose the salted path.
        return SALTED_PREFIX + new String(Base64.encodeBase64(salted, false));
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
        // Only the prefix selects the format; any other string is treated as plain Base64 cipher
        // text under the fixed salt, vector and 10 iterations.
        if (encrypted.startsWith(SALTED_PREFIX)) {
            byte[] salted = Base64.decodeBase64(encrypted.substring(SALTED_PREFIX.length()).getBytes());
            cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(key, Arrays.copyOf(salted, SALT_SIZE), SALTED_ITERATIONS),
                    new IvParameterSpec(salted, SALT_SIZE, SALT_SIZE));
            // Cipher text starts after the first 32 bytes; a payload shorter than 32 bytes makes
            // the length negative, and the call throws.
            byte[] decoded = cipher.doFinal(salted, 2 * SALT_SIZE, salted.length - 2 * SALT_SIZE);
            return new String(decoded, StandardCharsets.UTF_8);
        }
        // Values in this format decrypt only under these exact constants, so changing SALT,
        // INIT_VECTOR or PSWD_ITERATIONS makes them unreadable.
        cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(key, SALT.getBytes(), PSWD_ITERATIONS), getIvParameterSpec());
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
            // 32 digest bytes become a 64-character hex string, which GradingAPIHelper sends as
            // the request signature.
            return new String(Hex.encodeHex(hash));

        } catch (NoSuchAlgorithmException e) {
            Log.e(CLASS_NAME, "createHash", "MessageDigest cannot find %s algorithm.", HASH_ALGORITHM);
            e.printStackTrace();
        }
        // Reached only when SHA-256 is unavailable, and callers then receive null.
        return null;
    }

    /**
     * Create a secret key spec object using PBKDF algorithm.
     *
     * @param password the password used to derive the key.
     * @param salt the salt mixed into the key.
     * @param iterations the number of PBKDF iterations.
     * @return the derived secreted key spec.
     */
    private static SecretKeySpec getSecretKeySpec(String password, byte[] salt, int iterations) {
        // If derivation fails, this empty array reaches SecretKeySpec, whose constructor rejects
        // an empty key, so the failure surfaces as an exception from encrypt or decrypt.
        byte[] encoded = new byte[0];
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM);
            // A KEY_SIZE of 128 bits yields a 16-byte key, which selects AES-128.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_SIZE);
            encoded = factory.generateSecret(spec).getEncoded();

        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return new SecretKeySpec(encoded, ENCRYPTION_ALGORITHM);
    }

    /**
     * Get the initialization vector of values stored before each value got its own.
     *
     * @return the initialization vector as a parameter spec.
     */
    private static IvParameterSpec getIvParameterSpec() {
        // CBC requires these bytes to be exactly 16 long, otherwise cipher init rejects them.
        return new IvParameterSpec(INIT_VECTOR.getBytes());
    }
}
