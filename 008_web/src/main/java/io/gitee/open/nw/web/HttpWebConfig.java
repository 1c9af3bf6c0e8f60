/*
 * Configures Spring MVC. It adds a fastjson2 converter for application/json, registers enum and
 * date conversion for bound request values, and appends BodyApiResolver to the argument resolvers.
 * The converter keeps the default writer features and adds WriteLongAsString when WebProperty's
 * switch is on. It applies FastJsonValueFilter on every write and is inserted just before the
 * first StringHttpMessageConverter. The two injected beans are read only when Spring invokes these
 * callbacks.
 */
package io.gitee.open.nw.web;

import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.support.config.FastJsonConfig;
import com.alibaba.fastjson2.support.spring6.http.converter.FastJsonHttpMessageConverter;

import io.gitee.open.nw.common.component.DateConverter;
import io.gitee.open.nw.common.component.encrypt.FastJsonValueFilter;
import io.gitee.open.nw.common.component.resolver.BodyApiResolver;
import io.gitee.open.nw.web.converter.EnumConverterFactory;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.format.FormatterRegistry;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * MVC配置：fastjson2 读写JSON（SM4字段过滤器，长整形按开关转字符串）、枚举和日期参数转换、BodyApi参数解析
 */
public class HttpWebConfig implements WebMvcConfigurer {

    @Resource
    private WebProperty webProperty;

    @Resource
    private EnumConverterFactory enumConverterFactory;

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        FastJsonHttpMessageConverter converter = new FastJsonHttpMessageConverter();
        FastJsonConfig config = converter.getFastJsonConfig();
        // Arrays.asList is fixed-size, so the features are copied into an ArrayList before adding
        // one; otherwise add would throw.
        List<JSONWriter.Feature> features = new ArrayList<>(Arrays.asList(config.getWriterFeatures()));
        // With the switch on, a Long such as 123 is written as the JSON string "123".
        if (webProperty.isJsonLongToString()) {
            features.add(JSONWriter.Feature.WriteLongAsString);
        }
        config.setWriterFeatures(features.toArray(new JSONWriter.Feature[0]));
        config.setWriterFilters(new FastJsonValueFilter());
        converter.setFastJsonConfig(config);
        // The converter is limited to application/json, so other media types are left to the
        // remaining converters.
        converter.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON));
        // Behind the byte[] converter (the API documents), ahead of the String converter, so that a
        // String wrapped in a Result is written as JSON too.
        int index = 0;
        // The scan stops at the first StringHttpMessageConverter. For [ByteArray, String, ...] the
        // index is 1, so the new converter takes slot 1 and String moves to 2. If no String
        // converter exists, the index equals the size and the converter is appended.
        while (index < converters.size() && !(converters.get(index) instanceof StringHttpMessageConverter)) {
            index++;
        }
        converters.add(index, converter);
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addConverterFactory(enumConverterFactory);
        registry.addConverter(new DateConverter());
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // Spring consults custom resolvers after its built-in ones, so a parameter already handled
        // by a built-in resolver never reaches this one.
        resolvers.add(new BodyApiResolver());
    }
}
