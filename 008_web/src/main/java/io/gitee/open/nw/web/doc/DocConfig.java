/*
 * Builds grouped springdoc API documents. Each DocGroup supplied by a DocGroupProvider becomes one
 * GroupedOpenApi. Within a group, its request rules strip every operation they do not keep, and
 * each 200 response is described as wrapped in a code/msg/data envelope. A bean factory
 * post-processor makes OpenAPI beans prototypes and can remove the document endpoints through a
 * property. It also sets a low-precedence default for the document version.
 */
package io.gitee.open.nw.web.doc;

import io.gitee.open.nw.common.base.Result;
import io.gitee.open.nw.common.util.ClazzUtil;
import io.gitee.open.nw.common.util.UrlChecker;
import io.gitee.open.nw.web.base.RequestRule;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springdoc.core.customizers.SpringDocCustomizers;
import org.springdoc.core.models.GroupedOpenApi;
import org.springdoc.core.properties.SpringDocConfigProperties;
import org.springdoc.core.providers.SpringDocProviders;
import org.springdoc.core.service.AbstractRequestService;
import org.springdoc.core.service.GenericResponseService;
import org.springdoc.core.service.OpenAPIService;
import org.springdoc.core.service.OperationService;
import org.springdoc.webmvc.api.MultipleOpenApiResource;
import org.springdoc.webmvc.api.MultipleOpenApiWebMvcResource;
import org.springdoc.webmvc.api.OpenApiResource;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.MethodParameter;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

@ConditionalOnClass(SpringDocConfigProperties.class)
public class DocConfig {


    /**
     * Used only when the application defines no DocGroupProvider of its own. It yields a single
     * group named "default" with no request rules, and reserveApi keeps every operation when the
     * rules are null.
     */
    @Bean
    @ConditionalOnMissingBean(DocGroupProvider.class)
    public DocGroupProvider docResourceProvider() {
        return () -> {
            DocGroup docGroup = new DocGroup();
            docGroup.setGroup("default");
            docGroup.setDisplayName("默认分组");
            return Collections.singletonList(docGroup);
        };
    }


    @Bean
    public List<GroupedOpenApi> groupedopenApi(DocGroupProvider docGroupProvider) {
        List<DocGroup> docGroups = docGroupProvider.docGroup();
        ArrayList<GroupedOpenApi> groupedOpenApis = new ArrayList<>();
        // These are the PathItem field names, one per HTTP operation. Operations kept in other
        // PathItem fields, such as head or options, are never removed.
        List<String> methods = Arrays.asList("get", "post", "put", "delete", "trace", "patch");
        for (DocGroup docGroup : docGroups) {
            groupedOpenApis.add(
                    GroupedOpenApi.builder()
                            .group(docGroup.getGroup())
                            .displayName(docGroup.getDisplayName())
                            .pathsToMatch("/**")
                            .addOpenApiCustomizer(openApi -> {
                                // Runs once the group's document is built. It clears each
                                // operation that the group's rules do not keep, so the operation
                                // disappears from this group only.
                                Paths paths = openApi.getPaths();
                                Set<Map.Entry<String, PathItem>> entries = paths.entrySet();
                                entries.forEach(entry -> {
                                    PathItem value = entry.getValue();
                                    methods.forEach(m -> {
                                        try {
                                            // Each operation is reached through its private
                                            // PathItem field by reflection. Setting the field to
                                            // null removes that operation.
                                            Field f = PathItem.class.getDeclaredField(m);
                                            f.setAccessible(true);
                                            Object target = ClazzUtil.getValue(f, value);
                                            // The method is compared in upper case, so the field
                                            // "get" is checked against a rule method of "GET" or
                                            // "*".
                                            if (target != null && !reserveApi(docGroup.getRequestRules(),
                                                    entry.getKey(), m.toUpperCase())) {
                                                f.set(value, null);
                                            }
                                        } catch (Exception e) {
                                            // Any reflection failure aborts building the group's
                                            // document.
                                            throw new RuntimeException(e);
                                        }
                                    });
                                });
                            })
                            .addOperationCustomizer((operation, handlerMethod) -> {
                                // Rewrites the 200 response of each operation so the document
                                // shows the envelope the handler's result is sent in. Handlers
                                // whose declared return type is exactly Result are left alone,
                                // because their schema already has that shape.
                                MethodParameter methodParameter = handlerMethod.getReturnType();
                                Class<?> beanType = methodParameter.getParameterType();
                                if (beanType.equals(Result.class)){
                                    return operation;
                                }
                                // Only the "200" response is wrapped; error and other status
                                // responses keep their schemas.
                                ApiResponse apiResponse = operation.getResponses().get("200");
                                if (apiResponse != null) {
                                    // 生成包裹Result之后的Schema 方便文档生成能识别到
                                    Content originalContent = apiResponse.getContent();
                                    if (originalContent != null) {
                                        // Each media type, such as application/json, gets its own
                                        // envelope. The new MediaType carries only the schema, so
                                        // anything else on the original entry is not kept.
                                        for (Map.Entry<String, MediaType> entry : originalContent.entrySet()) {
                                            MediaType originalMediaType = entry.getValue();
                                            Schema<?> originalSchema = originalMediaType.getSchema();
                                            Map<String, Schema> schemaProperties = new HashMap<>();
                                            schemaProperties.put("code",
                                                    new Schema().type("integer").format("int32").description("状态码"));
                                            schemaProperties.put("msg",
                                                    new Schema().type("string").description("结果说明"));
                                            // An inline schema (a list, a string) is kept as it is.
                                            schemaProperties.put("data", originalSchema != null && originalSchema.get$ref() == null ? originalSchema
                                                    : new Schema().description("请求结果").$ref(originalSchema == null ? null : originalSchema.get$ref()));
                                            Schema wrapperSchema = new Schema();
                                            wrapperSchema.setType("object");
                                            wrapperSchema.properties(schemaProperties);
                                            MediaType newMediaType = new MediaType();
                                            newMediaType.setSchema(wrapperSchema);
                                            entry.setValue(newMediaType);
                                        }
                                    } else {
                                        Map<String, Schema> schemaProperties = new HashMap<>();
                                        schemaProperties.put("code",
                                                new Schema().type("integer").format("int32").description("状态码"));
                                        schemaProperties.put("msg",
                                                new Schema().type("string").description("结果说明"));
                                        Schema wrapperSchema = new Schema();
                                        wrapperSchema.setType("object");
                                        wrapperSchema.properties(schemaProperties);
                                        MediaType newMediaType = new MediaType();
                                        newMediaType.setSchema(wrapperSchema);
                                        Content newContent = new Content();
                                        newContent.addMediaType("*/*", newMediaType);
                                        apiResponse.setContent(newContent);
                                    }
                                }
                                return operation;
                            })
                            .build()
            );
        }
        return groupedOpenApis;
    }

    /**
     * Decides whether a group keeps an operation. Null rules keep everything, while an empty list
     * keeps nothing. A rule keeps the operation when it has a URL rule, its method rule is "*" or
     * equals the upper-cased method, and UrlChecker accepts the path against the URL rule. The
     * first such rule wins.
     */
    private boolean reserveApi(List<RequestRule> requestRules, String uri, String method) {
        if (requestRules == null) return true;
        for (RequestRule requestRule : requestRules) {
            if (requestRule.getUrlRule() != null
                    && ("*".equals(requestRule.getMethodRule()) || requestRule.getMethodRule().equals(method))
                    && UrlChecker.checkUrl(uri, requestRule.getUrlRule())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serves the grouped documents from the list built above. Lazy(false) creates it during
     * startup.
     */
    @Bean
    @Lazy(false)
    MultipleOpenApiWebMvcResource multipleOpenApiResource(List<GroupedOpenApi> groupedOpenApiList,
                                                       ObjectFactory<OpenAPIService> defaultOpenAPIBuilder, AbstractRequestService requestBuilder,
                                                          GenericResponseService responseBuilder, OperationService operationParser,
                                                          SpringDocConfigProperties springDocConfigProperties,
                                                          SpringDocProviders springDocProviders,
                                                          SpringDocCustomizers springDocCustomizers) {
        return new MultipleOpenApiWebMvcResource(groupedOpenApiList, defaultOpenAPIBuilder,
                requestBuilder, responseBuilder, operationParser, springDocConfigProperties, springDocProviders, springDocCustomizers);
    }

    @Bean
    BeanFactoryPostProcessor beanFactoryPostProcessor(Environment environment) {
        // Runs on bean definitions before any bean is created, so the scope change and removals
        // here apply before these beans exist.
        return beanFactory -> {
            // As prototypes, each lookup of an OpenAPI bean yields a new instance instead of one
            // shared object.
            for (String s : beanFactory.getBeanNamesForType(OpenAPI.class)) {
                beanFactory.getBeanDefinition(s).setScope("prototype");
            }
            // nw.web.doc.enable=false: no resource serves the API documents, single or grouped.
            if (!environment.getProperty("nw.web.doc.enable", Boolean.class, true)) {
                for (Class<?> type : List.of(OpenApiResource.class, MultipleOpenApiResource.class)) {
                    // Bean names are found without eager initialization, so the lookup does not
                    // create the beans it is about to remove. The cast assumes the bean factory is
                    // also a BeanDefinitionRegistry.
                    for (String s : beanFactory.getBeanNamesForType(type, true, false)) {
                        ((BeanDefinitionRegistry) beanFactory).removeBeanDefinition(s);
                    }
                }
            }
            // The schemas above are OpenAPI 3.0 ones: 3.0 unless the application sets springdoc.api-docs.version.
            ((ConfigurableEnvironment) environment).getPropertySources()
                    .addLast(new MapPropertySource("nwDoc", Map.of("springdoc.api-docs.version", "openapi_3_0")));

        };
    }

}
