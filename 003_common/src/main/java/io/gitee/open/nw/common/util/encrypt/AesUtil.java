/*
 * Wraps JCE AES in three modes behind static byte-array methods. CBC and GCM encryption return
 * ciphertext passed through Base64Util.encode, and their decrypt counterparts decode with
 * Base64Util first. The ECB pair works on raw bytes and expects a 16-byte key. Each call builds a
 * fresh Cipher, so no state is shared between calls. Failures on the decrypt side differ by mode:
 * CBC and the ECB padding step log and return null, whereas GCM throws.
 */
package io.gitee.open.nw.common.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * AES算法的加解密工具函数
 */
public class AesUtil {
    private static Logger logger = LoggerFactory.getLogger(AesUtil.class);

    //加密 AES/CBC/PKCS5Padding，结果做Base64编码
    //sSrc 原字符串
    //sKey aes 的key
    //vi 初始向量
    public static byte[] encryptByAesCBC(byte[] sSrc, byte[] sKey, byte[] vi) throws Exception {
        // A null key returns null instead of throwing. Other key or IV problems surface from
        // cipher.init, for example a key that is not 16, 24 or 32 bytes, or an IV that is not 16
        // bytes.
        if (sKey == null) {
            System.out.print("Key为空null");
            return null;
        }
        SecretKeySpec skeySpec = new SecretKeySpec(sKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// "算法/模式/补码方式"

        IvParameterSpec iv = new IvParameterSpec(vi);

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        // PKCS5 padding always adds 1 to 16 bytes, so the output is the next multiple of 16 above
        // the input length. For example, 6 bytes become 16, and exactly 16 bytes become 32, which
        // Base64 then turns into 44 characters.
        byte[] encrypted = cipher.doFinal(sSrc);

        return Base64Util.encode(encrypted);//此处使用BASE64做转码功能
    }

    //解密 AES/CBC/PKCS5Padding，输入为Base64编码的密文
    //sSrc Base64编码的密文
    //sKey 密码key
    //vi 初始向量
    public static byte[] decryptByAesCBC(byte[] sSrc, byte[] sKey, byte[] vi) throws Exception {
        // Every failure ends in a logged null, whether it comes from the key spec, the IV, the
        // Base64 step or the final padding check, so callers cannot tell a wrong key from
        // malformed input.
        try {
            // 判断Key是否正确
            if (sKey == null) {
                System.out.print("Key为空null");
                return null;
            }

            SecretKeySpec skeySpec = new SecretKeySpec(sKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(vi);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] encrypted1 = Base64Util.decode(sSrc);//先用base64解码
            try {
                // A wrong key or IV usually shows up here as a padding error.
                byte[] original = cipher.doFinal(encrypted1);
                return original;
            } catch (Exception e) {
                logger.info("EncryptUtil-->decryptByAes AES解密失败！", e);
                return null;
            }
        } catch (Exception ex) {
            logger.info("EncryptUtil-->decryptByAes AES解密失败！", ex);
            return null;
        }
    }


    /**
     * AESGCM加密，结果做Base64编码
     *
     * @param data           要加密的字符串
     * @param associatedData 附加数据
     * @param key            密钥
     * @param nonceStr       随机串
     */
    public static byte[] encryptAesGCM(byte[] data, byte[] associatedData,
                                       byte[] key, byte[] nonceStr)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        // GCM appends a 128-bit tag, so the raw result is the data length plus 16 bytes. The same
        // nonce and associated data must be given to decryptAesGCM for the tag to match.
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, nonceStr);  //128比特长的Auth Tag
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);
        // Associated data must be fed before doFinal. It is authenticated but not encrypted, so
        // different associated data on each side makes the tag check fail.
        if (associatedData != null) {
            cipher.updateAAD(associatedData);
        }
        byte[] result = cipher.doFinal(data);
        return Base64Util.encode(result);
    }

    /**
     * 解密
     *
     * @param data           要解密的Base64编码数据
     * @param associatedData 附加数据
     * @param key            密钥
     * @param nonceStr       随机串
     * @return 解密后的数据
     */
    public static byte[] decryptAesGCM(byte[] data, byte[] associatedData,
                                      byte[] key, byte[] nonceStr) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, nonceStr);  //128比特长的Auth Tag
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);

        if (associatedData != null) {
            cipher.updateAAD(associatedData);
        }
        // Unlike the CBC and ECB decrypt methods, this one does not catch a tag mismatch. It
        // propagates as AEADBadTagException, a kind of BadPaddingException.
        return cipher.doFinal(Base64Util.decode(data));
    }

    /**
     * 加密   AES/ECB/PKCS5Padding
     *
     * @param data 明文
     * @param key  16位密钥
     * @return 密文，key不合法时为null
     */
    public static byte[] encryptAesECB(byte[] data, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // 判断Key是否正确
        if (key == null) {
            // Null and wrong-length keys are logged and return null rather than throwing.
            // Requiring exactly 16 bytes limits this pair to AES-128.
            logger.error("Key为空null");
            return null;
        }

        // 判断Key是否为16位
        if (key.length != 16) {
            logger.error("Key长度不是16位");
            return null;
        }
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        // The output has the same padded length as CBC but is returned raw, not Base64;
        // SignEncryptUtil adds the Base64 step itself.
        return cipher.doFinal(data);
    }


    /**
     * 解密  AES/ECB/PKCS5Padding
     *
     * @param data 密文
     * @param key  16位密钥
     * @return 明文，key不合法或解密失败时为null
     * @throws Exception
     */
    public static byte[] decryptAesECB(byte[] data, byte[] key) throws Exception {
        // 判断Key是否正确
        if (key == null) {
            // Key checks here print to standard output instead of the logger, but return null just
            // as encryptAesECB does.
            System.out.print("Key为空null");
            return null;
        }

        // 判断Key是否为16位
        if (key.length != 16) {
            System.out.print("Key长度不是16位");
            return null;
        }
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        // Only doFinal failures, such as a bad padding block from a wrong key, are caught and
        // turned into null; errors from cipher.init still propagate.
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            logger.error(e.toString());
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        // Round-trips a 6-byte text with a 16-character ASCII key, which is 16 bytes in UTF-8 and
        // so passes the length check.
        byte[] aesECB = encryptAesECB("123123".getBytes(StandardCharsets.UTF_8), "1111111111111111".getBytes(StandardCharsets.UTF_8));
        byte[] aesECB1 = decryptAesECB(aesECB, "1111111111111111".getBytes(StandardCharsets.UTF_8));
        System.out.println(aesECB1);
    }
}
