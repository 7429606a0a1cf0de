/*
 * Provides the cryptographic helpers for the sip package: random bytes, SHA-1 hashing, RSA
 * public-key encryption, Triple-DES CBC encryption and decryption, and byte-array joining and
 * trimming. rsaEncrypt builds its key through generatePublicKey, which joins the static header
 * table with the caller's raw key bytes. Every checked crypto failure is logged under the
 * "cfca_sip" tag and rethrown as a CodeException with the cause attached. A missing algorithm maps
 * to S_INVALID_ALGORITHM, and every other failure maps to S_UNKOWN_ERROR. The class holds no state
 * except the header table, which the static initializer fills once.
 */
package cfca.mobile.sip;

import android.util.Log;

import cfca.mobile.exception.CodeException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Its methods are static and create a new Cipher, MessageDigest or SecureRandom on each call, so
 * calls share no mutable objects.
 */
public class SIPUtil {
    /**
     * Stored as ints because several values are above 127 and cannot be written as plain byte
     * literals; generatePublicKey narrows each one with a (byte) cast.
     */
    private static int[] rsaPublicKeyHeader;

    /**
     * A size of 0 returns an empty array, and a negative size throws NegativeArraySizeException
     * before any random bytes are drawn.
     */
    public static byte[] getRandomBytes(int size) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Always copies the first 12 bytes of data into a new array, so input shorter than 12 bytes
     * makes System.arraycopy throw IndexOutOfBoundsException.
     */
    static byte[] truncateTo12Bytes(byte[] data, int offset) {
        byte[] resul = new byte[12];
        System.arraycopy(data, 0, resul, 0, 12);
        return resul;
    }

    /**
     * PKCS#1 v1.5 padding limits data to the modulus length minus 11 bytes; with a 128-byte
     * modulus, at most 117 bytes fit. Longer input raises IllegalBlockSizeException, which becomes
     * S_UNKOWN_ERROR.
     */
    static byte[] rsaEncrypt(byte[] publicKeyBytes, byte[] data) throws CodeException {
        try {
            String RSA = "RSA/ECB/PKCS1Padding";
            Cipher c = Cipher.getInstance(RSA);
            // Key decoding failures are already CodeExceptions from generatePublicKey and pass
            // through this method's catch blocks unchanged.
            PublicKey publicKey = generatePublicKey(publicKeyBytes);
            c.init(Cipher.ENCRYPT_MODE, publicKey);
            return c.doFinal(data);
        } catch (InvalidKeyException e) {
            Log.i("cfca_sip", ("无效的Key RSAEncrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "无效的Key" + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.i("cfca_sip", ("无此算法RSAEncrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_INVALID_ALGORITHM, "无此算法" + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            Log.i("cfca_sip", ("无此补位方式RSAEncrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "无此补位方式" + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            Log.i("cfca_sip", ("不合法的块大小RSAEncrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "不合法的块大小" + e.getMessage(), e);
        } catch (BadPaddingException e) {
            Log.i("cfca_sip", ("错误的补位RSAEncrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "错误的补位" + e.getMessage(), e);
        }
    }

    /**
     * The IV must be 8 bytes, or init throws InvalidAlgorithmParameterException. Output is padded
     * up to a multiple of 8, so 10 input bytes give 16 and 16 input bytes give 24, because a full
     * padding block is added.
     */
    static byte[] des3Encrypt(byte[] key, byte[] iv, byte[] orgin) throws CodeException {
        try {
            String TRIPLE_DES_TRANSFORMATION = "DESede/CBC/PKCS5Padding";
            SecretKeySpec secretKey = new SecretKeySpec(key, TRIPLE_DES_TRANSFORMATION);
            Cipher c = Cipher.getInstance(TRIPLE_DES_TRANSFORMATION);
            c.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return c.doFinal(orgin);
        } catch (InvalidKeyException e) {
            Log.i("cfca_sip", ("无效的KeyDES3_Encrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "无效的Key" + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.i("cfca_sip", ("无此算法DES3_Encrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_INVALID_ALGORITHM, "无此算法" + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            Log.i("cfca_sip", ("无此补位方式DES3_Encrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "无此补位方式" + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            Log.i("cfca_sip", ("不合法的块大小DES3_Encrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "不合法的块大小" + e.getMessage(), e);
        } catch (BadPaddingException e) {
            Log.i("cfca_sip", ("错误的补位DES3_Encrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "错误的补位" + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.i("cfca_sip", ("不合法的算法参数DES3_Encrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "不合法的算法参数" + e.getMessage(), e);
        }
    }

    /**
     * Prepends the header table to the caller's bytes so that the result can be parsed as an
     * X.509-encoded key. A 10-byte input, for example, yields a 32-byte buffer, since the header
     * has 22 entries.
     */
    private static PublicKey generatePublicKey(byte[] publicKeyBytes) throws CodeException {
        try {
            byte[] publicByteTemp = new byte[rsaPublicKeyHeader.length + publicKeyBytes.length];
            for (int i = 0; i < rsaPublicKeyHeader.length; i++) {
                publicByteTemp[i] = (byte) rsaPublicKeyHeader[i];
            }
            // The caller's bytes start right after the header. If together they do not form a
            // valid encoding, generatePublic throws InvalidKeySpecException.
            System.arraycopy(publicKeyBytes, 0, publicByteTemp, rsaPublicKeyHeader.length, publicKeyBytes.length);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicByteTemp);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(x509KeySpec);
        } catch (NoSuchAlgorithmException e) {
            Log.i("cfca_sip", ("无此算法getPublicKey()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_INVALID_ALGORITHM, "无此算法" + e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            Log.i("cfca_sip", ("生成公钥类型失败getPublicKey()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "生成公钥类型失败" + e.getMessage(), e);
        }
    }

    /**
     * The result has length first.length + second.length. For lengths 3 and 2, second is copied to
     * indexes 3 and 4 of a 5-byte array. A null argument throws NullPointerException.
     */
    static byte[] concatBytes(byte[] first, byte[] second) {
        int length = first.length + second.length;
        byte[] result = new byte[length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Uses getBytes() with no charset, so the string is encoded with the platform default charset
     * before hashing. The digest is always 20 bytes.
     */
    static byte[] sha1Digest(String randomValue) throws CodeException {
        try {
            String algorithm = "SHA1";
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // Resetting a digest that was just created has no effect, because it holds no earlier
            // input.
            md.reset();
            byte[] sha1result = md.digest(randomValue.getBytes());
            return sha1result;
        } catch (NoSuchAlgorithmException e) {
            Log.i("cfca_sip", ("无此哈希算法getMessageDIagest()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_INVALID_ALGORITHM, "无此哈希算法" + e.getMessage(), e);
        }
    }

    /**
     * The cipher length must be a multiple of 8, or doFinal throws IllegalBlockSizeException. A
     * wrong key or IV usually surfaces as BadPaddingException. Both become S_UNKOWN_ERROR.
     */
    static byte[] des3Decrypt(byte[] key, byte[] iv, byte[] cipher) throws CodeException {
        try {
            String TRIPLE_DES_TRANSFORMATION = "DESede/CBC/PKCS7Padding";
            SecretKeySpec secretKey = new SecretKeySpec(key, TRIPLE_DES_TRANSFORMATION);
            Cipher c = Cipher.getInstance(TRIPLE_DES_TRANSFORMATION);
            c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] res = c.doFinal(cipher);
            return res;
        } catch (InvalidKeyException e) {
            Log.i("cfca_sip", ("无效的KeyDES3_Decrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "无效的Key" + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.i("cfca_sip", ("无此算法DES3_Decrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_INVALID_ALGORITHM, "无此算法" + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            Log.i("cfca_sip", ("无此补位方式DES3_Decrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "无此补位方式" + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            Log.i("cfca_sip", ("不合法的块大小DES3_Decrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "不合法的块大小" + e.getMessage(), e);
        } catch (BadPaddingException e) {
            Log.i("cfca_sip", ("错误的补位DES3_Decrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "错误的补位" + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.i("cfca_sip", ("不合法的算法参数DES3_Decrypt()" + e.getMessage()), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "不合法的算法参数" + e.getMessage(), e);
        }
    }

    static {
        // X.509 SubjectPublicKeyInfo prefix for an RSA public key
        rsaPublicKeyHeader = new int[]{48, 129, 159, 48, 13, 6, 9, 42, 134, 72, 134, 247, 13, 1, 1, 1,
                5, 0, 3, 129, 141, 0};
    }
}
