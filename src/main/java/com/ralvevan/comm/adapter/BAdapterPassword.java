/*
 * Encrypts and decrypts strings with DES in ECB mode and PKCS5 padding under the constant key.
 * Text goes in and out as UTF-8, and ciphertext is carried as Base64 without line breaks. Both
 * public methods go through des, which turns any cipher failure into an IllegalStateException.
 */
package com.ralvevan.comm.adapter;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encoding shared with the server: DES/ECB/PKCS5Padding under a fixed key, Base64
 * (NO_WRAP) text.
 */
public class BAdapterPassword {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final byte[] KEY = "fnB@dPw8".getBytes(UTF8);

    public static String desEncode(String s) {
        // A null argument throws NullPointerException before any encryption happens.
        return Base64.encodeToString(des(Cipher.ENCRYPT_MODE, s.getBytes(UTF8)), Base64.NO_WRAP);
    }

    public static String desDecode(String s) {
        // Input that is not valid Base64 fails in Base64.decode. A wrong length or bad padding
        // fails in des.
        return new String(des(Cipher.DECRYPT_MODE, Base64.decode(s, Base64.NO_WRAP)), UTF8);
    }

    private static byte[] des(int mode, byte[] in) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "DES"));
            return cipher.doFinal(in);
        } catch (Exception e) {
            // The mode is kept in the message so a failure says whether encode or decode broke,
            // with the cause attached.
            throw new IllegalStateException("DES " + (mode == Cipher.ENCRYPT_MODE ? "encode" : "decode") + " failed", e);
        }
    }
}
