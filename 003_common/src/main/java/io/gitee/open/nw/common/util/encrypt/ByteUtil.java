/*
 * Parses hex text to bytes; HexFormat rejects odd length or non-hex characters.
 */
package io.gitee.open.nw.common.util.encrypt;

import java.util.HexFormat;

/**
 * 字节工具
 */
public class ByteUtil {

    public static byte[] hexStringToBytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
