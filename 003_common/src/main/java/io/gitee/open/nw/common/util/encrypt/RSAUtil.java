/*
 * RSA helpers in which keys arrive as Base64 text bytes and are decoded and parsed on every call:
 * sign returns a Base64 SHA256withRSA signature and verify expects one, while encryption output
 * and decryption input stay raw bytes.
 */
package io.gitee.open.nw.common.util.encrypt;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA签名与加解密。密钥为Base64文本：公钥X.509，私钥PKCS#8；签名以Base64文本传递
 */
public class RSAUtil {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    public static byte[] sign(byte[] data, byte[] privateKey) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey(privateKey));
        signature.update(data);
        return Base64Util.encode(signature.sign());
    }

    public static boolean verify(byte[] data, byte[] publicKey, byte[] sign) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(publicKey(publicKey));
        signature.update(data);
        // The signature argument must be the Base64 text that sign returns; it is decoded before
        // checking.
        return signature.verify(Base64Util.decode(sign));
    }

    public static byte[] encryptByPublicKey(byte[] data, byte[] publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey(publicKey));
        // PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key encrypts at most 256 - 11 = 245
        // bytes in one call; longer data makes doFinal throw.
        return cipher.doFinal(data);
    }

    public static byte[] decryptByPrivateKey(byte[] data, byte[] privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, privateKey(privateKey));
        return cipher.doFinal(data);
    }

    private static PublicKey publicKey(byte[] key) throws Exception {
        // Public keys are X.509 SubjectPublicKeyInfo encodings and private keys PKCS#8, each
        // wrapped in Base64.
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64Util.decode(key)));
    }

    private static PrivateKey privateKey(byte[] key) throws Exception {
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64Util.decode(key)));
    }
}
