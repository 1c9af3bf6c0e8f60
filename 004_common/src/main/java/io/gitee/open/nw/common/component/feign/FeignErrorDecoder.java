/*
 * Turns an error response from a Feign call into a BizException that carries the message field of
 * its JSON body. When that fails, the default Feign decoder handles the response instead.
 */
package io.gitee.open.nw.common.component.feign;

import com.alibaba.fastjson2.JSONObject;

import feign.Response;
import feign.codec.ErrorDecoder;

import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FeignErrorDecoder implements ErrorDecoder {


    @Override
    public Exception decode(final String methodKey, final Response response) {
        String message = null;
        try {
            // Reads the whole body as text, which consumes it; a missing body or non-JSON text
            // ends in the catch.
            message = IOUtils.toString(response.body().asReader());
            JSONObject jsonObject = JSONObject.parseObject(message);
            // A body without a message field gives a null message.
            return new BizException(ResultEnum.ERROR, jsonObject.getString("message"));
        } catch (Exception ignored) {
            AppContext.getLogger().error("FeignErrorDecoder ...");
            // The body was read above, so the default decoder gets it back as text.
            return new ErrorDecoder.Default().decode(methodKey, message == null ? response : response.toBuilder().body(message, StandardCharsets.UTF_8).build());
        }
    }


}
