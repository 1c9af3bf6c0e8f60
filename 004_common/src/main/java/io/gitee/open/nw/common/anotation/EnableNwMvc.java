/*
 * Put on a configuration class to import InheritWebMvcConfiguration, with a condition that Spring
 * MVC's RequestMappingHandlerMapping is on the classpath.
 */
package io.gitee.open.nw.common.anotation;

import io.gitee.open.nw.common.component.mvc.InheritWebMvcConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Has no attributes; its whole effect comes from the meta-annotations below.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({InheritWebMvcConfiguration.class})
@ConditionalOnClass({RequestMappingHandlerMapping.class})
public @interface EnableNwMvc {

}
