package com.galvano.platform.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * AES/CBC/PKCS5Padding with the key and IV taken as UTF-8 bytes of CryptoInfo's k and i; the
     * cipher text is returned as Base64 without line breaks.
     */
    public static String AesEncryptWithCryptoInfo(String plainText, CryptoInfo cryptoInfo) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(cryptoInfo.getKey().getBytes(StandardCharsets.UTF_8), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(cryptoInfo.getIv().getBytes(StandardCharsets.UTF_8));

        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Reverses the server's XOR encoding: the Base64-decoded bytes are XORed with the UTF-8 bytes
     * of the key, repeated as needed, and read as UTF-8 text.
     */
    public static String deCrypt(String xorData, String key) throws Exception {
        byte[] data = Base64.decode(xorData, Base64.DEFAULT);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);

        byte[] plain = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            plain[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return new String(plain, StandardCharsets.UTF_8);
    }
}
