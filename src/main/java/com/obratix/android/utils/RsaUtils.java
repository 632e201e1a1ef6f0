/*
 * Checks an RSA signature over a string, using a public key that is supplied as Base64 text.
 */
package com.obratix.android.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA验签
 */
public class RsaUtils {

    /**
     * 用Base64编码的X.509公钥按SHA1withRSA验证content的Base64签名，任何异常均视为失败
     */
    public static boolean verifySignature(String content, String sign, String publicKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The key text must be Base64 of an X.509 SubjectPublicKeyInfo encoding. Bad Base64 or
            // a key in another form throws, and the method then returns false.
            PublicKey key = keyFactory.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // Content is hashed as its UTF-8 bytes, so the signer must have used the same
            // encoding.
            signature.update(content.getBytes("UTF-8"));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return false;
        }
    }
}
