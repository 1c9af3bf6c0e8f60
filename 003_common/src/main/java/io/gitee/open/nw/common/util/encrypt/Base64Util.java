/*
 * Null passes through; encoding adds no line breaks, while decoding uses the MIME decoder, which
 * skips line separators.
 */
package io.gitee.open.nw.common.util.encrypt;

import java.util.Base64;

/**
 * Base64编解码
 */
public class Base64Util {

    public static byte[] encode(byte[] data) {
        return data == null ? null : Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return data == null ? null : Base64.getMimeDecoder().decode(data);
    }
}
