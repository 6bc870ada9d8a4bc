/*
 * Encrypts or decrypts a whole byte array with single DES, ECB mode and PKCS5 padding; both public
 * methods share crypt, which builds a new Cipher and key on every call.
 */
package com.dorrobex.moduleSmartLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

// DES(ECB)加解密, 密钥取前8个字节
public class DES {
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec uses only the key's first 8 bytes and throws on fewer; padding rounds the
        // output up to a multiple of 8, so 13 plaintext bytes give 16.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        return cipher.doFinal(data);
    }
}
