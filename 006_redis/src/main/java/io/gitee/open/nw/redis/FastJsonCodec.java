/*
 * Redisson value codec that writes values as fastjson2 JSON with class names and reads them back
 * with auto-type support, so each value returns as its written class instead of a generic JSON
 * object.
 */
package io.gitee.open.nw.redis;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import org.redisson.client.codec.BaseCodec;
import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.Encoder;

/**
 * Redisson编解码器：fastjson2写入类名，读回时还原为原来的类
 */
public class FastJsonCodec extends BaseCodec {

    private final Encoder encoder = value -> Unpooled.wrappedBuffer(
            JSON.toJSONBytes(value, JSONWriter.Feature.WriteClassName));

    private final Decoder<Object> decoder = (buf, state) -> {
        try (ByteBufInputStream stream = new ByteBufInputStream(buf)) {
            // Reads all readable bytes of the buffer; the stream is closed by try-with-resources.
            return JSON.parseObject(stream.readAllBytes(), Object.class, JSONReader.Feature.SupportAutoType);
        }
    };

    @Override
    public Decoder<Object> getValueDecoder() {
        return decoder;
    }

    @Override
    public Encoder getValueEncoder() {
        return encoder;
    }
}
