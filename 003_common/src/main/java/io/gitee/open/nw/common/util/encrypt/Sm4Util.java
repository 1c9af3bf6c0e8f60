/*
 * Encrypts and decrypts text with SM4 in ECB mode with PKCS7 padding through the BouncyCastle
 * provider, which the static block registers before any cipher is requested. The String methods
 * convert a hex key to bytes, run the byte-level methods, and carry the ciphertext as Base64 text.
 * Both String methods catch exceptions, log them and return an empty string.
 */
package io.gitee.open.nw.common.util.encrypt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SM4算法工具类
 */
public class Sm4Util {
    public static final String ALGORITHM_NAME = "SM4";

    // 加密算法/分组加密模式/分组填充方式
    public static final String ALGORITHM_NAME_ECB_PADDING = "SM4/ECB/PKCS7Padding";

    private static final Logger logger = LoggerFactory.getLogger(Sm4Util.class);

    static {
        // 添加新安全算法,如果用JCE就要把它添加进去
        Security.addProvider(new BouncyCastleProvider());
    }


    /**
     * 加密
     *
     * @param hexKey 密钥
     * @param content 明文
     * @return base64密文
     */
    public static String encrypt(String hexKey, String content) {
        // Starts empty and stays empty on any failure. A successful result is never empty, because
        // even empty content pads to a 16-byte block.
        String encryptContent = "";
        try {
            // SM4 takes a 16-byte key, so the decoded hex key must be 16 bytes, that is 32 hex
            // digits. Otherwise cipher.init fails and the empty string is returned.
            byte[] keyData = ByteUtil.hexStringToBytes(hexKey);
            byte[] contentData = content.getBytes(StandardCharsets.UTF_8);
            byte[] encryptData = Sm4Util.encryptEcbPadding(keyData, contentData);
            encryptContent = new String(Base64Util.encode(encryptData), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("SM4Utils.encrypt(String hexKey, String content, String charset) error {}", e.getMessage(), e);
        }
        return encryptContent;
    }

    // ECB加密
    public static byte[] encryptEcbPadding(byte[] key, byte[] data) throws Exception {
        Cipher cipher = generateEcbCipher(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * 解密
     *
     * @param hexKey 密钥
     * @param encryptContent 密文
     * @param charset 编码格式
     * @return 明文
     */
    public static String decrypt(String hexKey, String encryptContent, Charset charset) {
        String content = "";
        try {
            byte[] keyData = ByteUtil.hexStringToBytes(hexKey);
            // Decodes Base64 with BouncyCastle's decoder directly, whereas encrypt encodes through
            // Base64Util.
            byte[] encryptData = Base64.decode(encryptContent);
            byte[] contentData = decryptEcbPadding(keyData, encryptData);
            // The charset is only used for the plaintext and must match how that text was encoded,
            // which is UTF-8 for text produced by encrypt.
            content = new String(contentData, charset);
        } catch (Exception e) {
            logger.error("SM4Utils.encrypt(String hexKey, String content, String charset) error {}", e.getMessage(), e);
        }
        return content;
    }


    private static byte[] decryptEcbPadding(byte[] key, byte[] cipherText)
            throws Exception {
        Cipher cipher = generateEcbCipher(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(cipherText);
    }

    // 生成ECB模式的Cipher
    private static Cipher generateEcbCipher(int mode, byte[] key) throws Exception {
        // Requests the cipher from the BouncyCastle provider by name, which fails unless the
        // static block has registered it. A new Cipher is built on each call because Cipher
        // instances hold state and cannot be shared across threads.
        Cipher cipher = Cipher.getInstance(ALGORITHM_NAME_ECB_PADDING, BouncyCastleProvider.PROVIDER_NAME);
        // ALGORITHM_NAME labels the key as an SM4 key for the provider.
        Key sm4Key = new SecretKeySpec(key, ALGORITHM_NAME);
        cipher.init(mode, sm4Key);
        return cipher;
    }

    public static void main(String[] args) throws Exception {
        String hexCipher = "1231254545458545";
        String encrypt = "111222";
        System.out.println(Sm4Util.encrypt(hexCipher, encrypt));
        System.out.println(encrypt);
        System.out.println(Sm4Util.decrypt(hexCipher, encrypt,StandardCharsets.UTF_8));
    }
}
