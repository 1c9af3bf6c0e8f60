/*
 * Hashes bytes with MD5 and formats the 16-byte digest as 32 lowercase hex characters; every Java
 * platform must provide MD5, so the catch should not run.
 */
package io.gitee.open.nw.common.util.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5摘要
 */
public class MD5Util {

    /**
     * @return 32位小写十六进制摘要
     */
    public static String getMD5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
