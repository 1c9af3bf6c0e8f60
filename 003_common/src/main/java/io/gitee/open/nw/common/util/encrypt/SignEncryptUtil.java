/*
 * Builds and checks a signed, encrypted request envelope held in SignEncryptData. paramSign
 * encrypts the payload under a fresh random 16-character AES key, signs the Base64 ciphertext
 * joined with the caller and a timestamp using an RSA private key, and encrypts the AES key with
 * an RSA public key. On the receiving side, checkSignDecrypt first enforces the timestamp window
 * and the signature through checkSign. decryptData then recovers the AES key with the private key
 * and decrypts the payload. Separate map helpers build a key-sorted query string.
 */
package io.gitee.open.nw.common.util.encrypt;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.annotation.JSONField;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignEncryptUtil {
    private static final Logger log = LoggerFactory.getLogger(SignEncryptUtil.class);

    /*
     * 加密过程：
     * 1.随机生成16位的encodeRules作为AES密钥
     * 2.encData = base64(aes(param, encodeRules))
     * 3.sign = rsa签名(encData & caller & timestamp, 私钥)
     * 4.encKey = base64(rsa(encodeRules, 公钥))
     */
    public static SignEncryptData paramSign(byte[] privatekey, byte[] publickey, byte[] param, byte[] caller) throws Exception {
        //随机串rules
        String encodeRules = getRandomString(16);

        //加密.密钥必须要是16位
        byte[] enContent = AesUtil.encryptAesECB(param, encodeRules.getBytes(StandardCharsets.UTF_8));//加密

        // The ciphertext is Base64-encoded so it can be carried as a String in encData. The assert
        // is only evaluated when assertions are enabled.
        enContent = Base64Util.encode(enContent);//此处使用BASE64做转码功能
        assert enContent != null;
        //签名数据

        long timeMillis = System.currentTimeMillis();
        // checkSign rebuilds exactly this string from the envelope fields, so the field order, the
        // & separators and the decimal millisecond timestamp must stay identical on both sides.
        // For example, encData "abc", caller "app1" and time 1000 give "abc&app1&1000".
        String signStr = new String(enContent, StandardCharsets.UTF_8) + "&" + new String(caller) + "&" + timeMillis;
        byte[] sign = RSAUtil.sign(signStr.getBytes(StandardCharsets.UTF_8), privatekey);

        // 使用公钥对encodeRules加密
        byte[] enKey = RSAUtil.encryptByPublicKey(encodeRules.getBytes(StandardCharsets.UTF_8), publickey);
        enKey = Base64Util.encode(enKey);//此处使用BASE64做转码功能

        SignEncryptData signEncryptDataObj = new SignEncryptData();
        // The plain AES key is kept on the object for the caller's own use, such as with encrypt
        // and decrypt below, but its annotation keeps it out of JSON output.
        signEncryptDataObj.setEncKeySrc(encodeRules);
        signEncryptDataObj.setEncData(new String(enContent, StandardCharsets.UTF_8));
        signEncryptDataObj.setTimestamp(timeMillis);
        signEncryptDataObj.setCaller(new String(caller));
        // The signature bytes are stored as a UTF-8 String, and checkSign turns them back with
        // getBytes(UTF_8), so both conversions have to change together.
        signEncryptDataObj.setSign(new String(sign, StandardCharsets.UTF_8));
        signEncryptDataObj.setEncKey(new String(enKey, StandardCharsets.UTF_8));
        return signEncryptDataObj;
    }


    /**
     * Lets a party that already holds the AES key, for example encKeySrc after decryptData,
     * encrypt further data the way paramSign does: ECB with a 16-byte key, then Base64.
     */
    public static byte[] encrypt(byte[] data, byte[] signRuleSrc) throws Exception {
        return Base64Util.encode(AesUtil.encryptAesECB(data, signRuleSrc));
    }

    /**
     * Inverse of encrypt: it Base64-decodes first, then returns null if the key is not 16 bytes or
     * the padding check fails.
     */
    public static byte[] decrypt(byte[] data, byte[] signRuleSrc) throws Exception {
        return AesUtil.decryptAesECB(Base64Util.decode(data), signRuleSrc);
    }

    /*
     * 验签：timestamp需在有效期内（默认5分钟），再用公钥校验sign
     */
    public static boolean checkSign(SignEncryptData signEncryptData, byte[] publickey, Long timeMillis) throws Exception {

        //验签名
        if (timeMillis == null) {
            // A null window defaults to 5 * 60 * 1000 = 300000 ms.
            timeMillis = (long) 5 * 60 * 1000;
        }

        long now = System.currentTimeMillis();
        // Rejects only when the age strictly exceeds the window. With a 300000 ms window,
        // timestamp 1000000 passes at now 1300000 and fails at 1300001. A null timestamp fails
        // here with a NullPointerException when it is unboxed.
        if ((now - signEncryptData.getTimestamp()) > timeMillis) {
			throw new BizException(ResultEnum.PARAM_ERROR,"请求不合法，时间戳大于五分钟");
        }

        // The signature is checked only after the time test, so a stale envelope raises
        // BizException even if its signature is valid.
        return RSAUtil.verify((signEncryptData.getEncData() + "&" + signEncryptData.getCaller() + "&" + signEncryptData.getTimestamp()).getBytes(StandardCharsets.UTF_8), publickey, signEncryptData.getSign().getBytes(StandardCharsets.UTF_8));

    }


    public static byte[] checkSignDecrypt(SignEncryptData signEncryptData, byte[] privateKey, byte[] publicKey) throws Exception {
        // Passing null selects the five-minute default window.
        boolean signd = checkSign(signEncryptData, publicKey, null);//验签名
        if (!signd) {
			throw new BizException(ResultEnum.PARAM_ERROR,"验签失败");
        }
        // This line is only reached after a successful check, because a failed check has already
        // thrown.
        log.info(">>> 验签" + (signd ? "成功" : "失败"));
        return decryptData(signEncryptData, privateKey);
    }

    /**
     * Same as the overload above, but with a window in milliseconds chosen by the caller.
     */
    public static byte[] checkSignDecrypt(SignEncryptData signEncryptData, byte[] privateKey, byte[] publicKey, Long timeMillis) throws Exception {
        boolean signd = checkSign(signEncryptData, publicKey, timeMillis);//验签名
        if (!signd) {
			throw new BizException(ResultEnum.PARAM_ERROR,"验签失败");
        }
        log.info(">>> 验签" + (signd ? "成功" : "失败"));
        return decryptData(signEncryptData, privateKey);
    }

    public static byte[] decryptData(SignEncryptData signEncryptData, byte[] privateKey) throws Exception {
        // 用私钥解出encKeySrc
        byte[] encRule = Base64Util.decode(signEncryptData.getEncKey().getBytes(StandardCharsets.UTF_8));
        byte[] bytesKey = RSAUtil.decryptByPrivateKey(encRule, privateKey);
        signEncryptData.setEncKeySrc(new String(bytesKey, StandardCharsets.UTF_8));

        byte[] encData = Base64Util.decode(signEncryptData.getEncData().getBytes(StandardCharsets.UTF_8));
        // Returns null rather than throwing when the recovered key is not 16 bytes or the payload
        // padding is wrong.
        byte[] data = AesUtil.decryptAesECB(encData, bytesKey);
        return data;
    }

    /**
     * Draws each character uniformly from 62 letters and digits using SecureRandom. The result is
     * pure ASCII, so 16 characters give the 16-byte key that encryptAesECB requires. A length of 0
     * yields an empty string.
     */
    public static String getRandomString(int length) {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        String privatekey = "YOUR_RSA_PRIVATE_KEY";
        String publickey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAMvny/fc7oQElDbu98C+Y/X7pi46QBLpre9PS6bs/9vHkl9DvTkfr5vEyg5tUn1dqyLlqwW579UVCf0MkZoagM+nFd8L+gplTyIP564Lk0oQNaWBNGcckDObKgM9qAsp7ck+sbWJXqOZQohHFJkCz1toNCc16mHbOyIDWJXGoaQIDAQAB";
        String param = "{}";
        SignEncryptData signEncryptData = paramSign( privatekey.getBytes(StandardCharsets.UTF_8), publickey.getBytes(StandardCharsets.UTF_8), param.getBytes(StandardCharsets.UTF_8),"".getBytes());
        System.out.println("加密数据：" + JSON.toJSONString(signEncryptData));


        String c_private_key = "YOUR_RSA_PRIVATE_KEY";
        String s_public_key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAMvny/fc7oQElDbu98C+Y/X7pi46QBLpre9PS6bs/9vHkl9DvTkfr5vEyg5tUn1dqyLlqwW579UVCf0MkZoagM+nFd8L+gplTyIP564Lk0oQNaWBNGcckDObKgM9qAsp7ck+sbWJXqOZQohHFJkCz1toNCc16mHbOyIDWJXGoaQIDAQAB";
        byte[] bytes = checkSignDecrypt(signEncryptData, c_private_key.getBytes(StandardCharsets.UTF_8), s_public_key.getBytes(StandardCharsets.UTF_8));
        System.out.println("解密数据：" + new String(bytes, StandardCharsets.UTF_8));

    }

    /**
     * Carries one envelope between paramSign and the check methods. Its JSON form holds caller,
     * encData, timestamp, encKey and sign, while encKeySrc is excluded from serialization.
     */
    public static class SignEncryptData {
        /**
         * 调用方标识
         */
        private String caller;
        /**
         * encData = aes(encodeParam)
         */
        private String encData;
        /**
         * 时间戳毫秒
         */
        private Long timestamp;
        /**
         * encKey = rsa(encodeRules, 签名公钥)
         */
        private String encKey;
        /**
         * encodeRules 密钥
         */
        @JSONField(serialize = false)
        private String encKeySrc;

        /**
         * sign = rsa(encData & caller & timestamp)
         */
        private String sign;

        public String getEncData() {
            return encData;
        }

        public void setEncData(String encData) {
            this.encData = encData;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }

        public String getEncKey() {
            return encKey;
        }

        public void setEncKey(String encKey) {
            this.encKey = encKey;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public String getEncKeySrc() {
            return encKeySrc;
        }

        public void setEncKeySrc(String encKeySrc) {
            this.encKeySrc = encKeySrc;
        }

        public String getCaller() {
            return caller;
        }

        public void setCaller(String caller) {
            this.caller = caller;
        }
    }


    /**
     * 实现对Map集合的排序,元素按Key值的自然顺序排序
     *
     * @param map 需要排序的map
     * @return 排序后的集合
     */
    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        // Null and empty maps both return null rather than an empty map; getSortedQueryString
        // relies on this to fall back to the map it was given.
        if (map == null || map.isEmpty()) {
            return null;
        }
        // String::compareTo orders by UTF-16 code units, so uppercase keys come before lowercase
        // ones: "B" sorts ahead of "a". A null key makes the TreeMap throw.
        Map<String, String> sortMap = new TreeMap<>(String::compareTo);
        sortMap.putAll(map);
        return sortMap;
    }


    /**
     * Joins key=value pairs with & in key order, without URL-encoding; for example, {b=2, a=1}
     * becomes "a=1&b=2". params must not be null, because the null fallback from sortMapByKey then
     * leaves it null and entrySet throws.
     */
    public static String getSortedQueryString(Map<String, String> params) {
        // 先将参数以其参数名的字典序升序进行排序
        Map<String, String> sortedParams = sortMapByKey(params);
        if (sortedParams != null) {
            params = sortedParams;
        }

        StringBuilder buffer = new StringBuilder();

        Set<Map.Entry<String, String>> entries = params.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            buffer.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // Drops the trailing &; an empty map yields an empty string.
        return buffer.length() == 0 ? "" : buffer.substring(0, buffer.length() - 1);
    }
}
