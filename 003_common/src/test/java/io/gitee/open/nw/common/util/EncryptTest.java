/*
 * Round-trip tests for AES in CBC, GCM and ECB modes, SM4 with a hex key, and the combined
 * sign-and-encrypt flow, whose check must reject data altered after signing.
 */
package io.gitee.open.nw.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.util.encrypt.AesUtil;
import io.gitee.open.nw.common.util.encrypt.Base64Util;
import io.gitee.open.nw.common.util.encrypt.MD5Util;
import io.gitee.open.nw.common.util.encrypt.SignEncryptUtil;
import io.gitee.open.nw.common.util.encrypt.Sm4Util;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

class EncryptTest {

    private static final byte[] TEXT = "你好, nw".getBytes(StandardCharsets.UTF_8);
    /**
     * 16-byte key and IV, so AES runs with a 128-bit key and a full-block IV.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

    @Test
    void aesRoundTrips() throws Exception {
        assertArrayEquals(TEXT, AesUtil.decryptByAesCBC(AesUtil.encryptByAesCBC(TEXT, KEY, IV), KEY, IV));
        // GCM takes a 12-byte nonce and the same additional data on both sides.
        byte[] nonce = "123456789012".getBytes(StandardCharsets.UTF_8);
        byte[] aad = "aad".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(TEXT, AesUtil.decryptAesGCM(AesUtil.encryptAesGCM(TEXT, aad, KEY, nonce), aad, KEY, nonce));
        assertArrayEquals(TEXT, AesUtil.decryptAesECB(AesUtil.encryptAesECB(TEXT, KEY), KEY));
    }

    @Test
    void sm4RoundTripsWithHexKey() {
        // The MD5 hex digest serves as the SM4 key: 32 hex characters, that is 16 bytes.
        String hexKey = MD5Util.getMD5("user-key".getBytes(StandardCharsets.UTF_8));
        String encrypted = Sm4Util.encrypt(hexKey, "秘密 text");
        assertNotEquals("", encrypted);
        assertEquals("秘密 text", Sm4Util.decrypt(hexKey, encrypted, StandardCharsets.UTF_8));
    }

    @Test
    void signedDataIsCheckedAndDecrypted() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        // Keys are Base64-encoded because RSAUtil expects Base64 text; one key pair serves both
        // sender and receiver here.
        byte[] privateKey = Base64Util.encode(keyPair.getPrivate().getEncoded());
        byte[] publicKey = Base64Util.encode(keyPair.getPublic().getEncoded());

        SignEncryptUtil.SignEncryptData data = SignEncryptUtil.paramSign(privateKey, publicKey, TEXT, "caller".getBytes());
        assertArrayEquals(TEXT, SignEncryptUtil.checkSignDecrypt(data, privateKey, publicKey));

        // The test expects a changed caller to fail the check with BizException, which ties the
        // caller to the signature.
        data.setCaller("other");
        assertThrows(BizException.class, () -> SignEncryptUtil.checkSignDecrypt(data, privateKey, publicKey));
    }
}
