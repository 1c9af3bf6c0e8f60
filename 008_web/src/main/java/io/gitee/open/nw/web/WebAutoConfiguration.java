package io.gitee.open.nw.web;

import io.gitee.open.nw.web.advice.ControllerErrorAdvice;
import io.gitee.open.nw.web.converter.BaseEnumDeserializer;
import io.gitee.open.nw.web.converter.EnumConverterFactory;
import io.gitee.open.nw.web.doc.DocConfig;
import io.gitee.open.nw.web.filter.CommonFilter;
import io.gitee.open.nw.web.filter.LoggerFilter;
import io.gitee.open.nw.web.filter.TransFilter;

import org.springframework.context.annotation.Import;

/**
 * web 相关注册
 */
@Import({ControllerErrorAdvice.class, CommonFilter.class, LoggerFilter.class, TransFilter.class,
        DocConfig.class, WebProperty.class, HttpWebConfig.class,
        EnumConverterFactory.class
})
public class WebAutoConfiguration {
    static {
        //替换 BaseEnumDeserializer
        BaseEnumDeserializer.init();
    }
}
