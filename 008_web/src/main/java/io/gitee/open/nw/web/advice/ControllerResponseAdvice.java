/*
 * Wraps controller return values in a success Result for controllers whose package starts with a
 * configured base package. The base packages are fixed once in setImportMetadata, when the class
 * is brought in by @EnableResultWrapper. If the annotation lists none, they fall back to the
 * package of the @SpringBootApplication bean, read through the context set in
 * setApplicationContext. supports then decides per method whether beforeBodyWrite wraps the body.
 */
package io.gitee.open.nw.web.advice;

import com.alibaba.fastjson2.JSON;

import io.gitee.open.nw.common.base.Result;
import io.gitee.open.nw.web.anotation.EnableResultWrapper;
import io.gitee.open.nw.web.anotation.NoResultWrapper;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 返回结果统一 包裹 {@link Result} 默认生效，如需不生效，使用{@link NoResultWrapper}
 */
@RestControllerAdvice
public class ControllerResponseAdvice implements ResponseBodyAdvice<Object>, ImportAware,
        ApplicationContextAware {

    /**
     * 基础包扫描路径
     */
    @Nullable
    private String[] basePackages;
    /**
     * 应用程序上下文
     */
    private ApplicationContext applicationContext;


    /**
     * Wrapping applies only when the containing class's package starts with one of the base
     * packages, which setImportMetadata must have set before any request arrives.
     */
    @Override
    public boolean supports(MethodParameter methodParameter, Class<? extends HttpMessageConverter<?>> converterType) {
        boolean inPackage = false;
        assert basePackages != null;
        for (String basePackage : basePackages) {
            if (methodParameter.getContainingClass().getPackage().getName().startsWith(basePackage)) {
                inPackage = true;
                break;
            }
        }
        // Result.class is tested against the declared return type. Methods returning Result, or a
        // supertype of it such as Object, are left unwrapped, and so are methods marked
        // @NoResultWrapper.
        return inPackage && !methodParameter.getParameterType().isAssignableFrom(Result.class) && !methodParameter.hasMethodAnnotation(NoResultWrapper.class);
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        // Every body that reaches here, null included, is wrapped as a success result. The String
        // converter only writes Strings, so it gets the result as JSON text.
        if (StringHttpMessageConverter.class.isAssignableFrom(selectedConverterType)) {
            // JSON text is produced here with fastjson2, not with the configured message
            // converters.
            return JSON.toJSONString(Result.ok(body));
        }
        return Result.ok(body);
    }


    @Override
    public void setImportMetadata(AnnotationMetadata importMetadata) {
        Map<String, Object> map = importMetadata.getAnnotationAttributes(EnableResultWrapper.class.getName());
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(map);
        if (attributes != null) {
            String[] configValue = attributes.getStringArray("value");
            // Explicit values are used as package prefixes as given. For example, {"com.demo.api"}
            // wraps only controllers under com.demo.api.
            if (configValue.length > 0) {
                this.basePackages = configValue;
            } else {
                // Relies on applicationContext already being set. It takes the package of the
                // first bean annotated @SpringBootApplication, so an application class
                // com.demo.App yields {"com.demo"}.
                String[] annotationBean = applicationContext.getBeanNamesForAnnotation(SpringBootApplication.class);
                this.basePackages = new String[]{applicationContext.getBean(annotationBean[0]).getClass().getPackage().getName()};
            }
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
