/*
 * Decrypts request tokens that were encrypted with a key derived from the client secret.
 */
package com.miretec.oauth.utils;

import com.miretec.oauth.configuration.OAuth2SsoProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class SecurityUtils {

    /**
     * 以客户端密钥的MD5为AES密钥（AES/ECB/PKCS5Padding）解密Base64密文；无法解密时抛出IllegalArgumentException
     */
    public static String decrypt(String text, OAuth2SsoProperties properties) {
        try {
            // An MD5 digest is 16 bytes long, so the cipher runs as AES-128.
            SecretKeySpec key = new SecretKeySpec(DigestUtils.md5(properties.getClientSecret().getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Surrounding whitespace is trimmed before Base64 decoding; bad Base64, a wrong key
            // and bad padding all end in the same exception, and the original cause is not kept.
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("验签失败！无法解密请求token！");
        }
    }
}
