/*
 * At startup, registers a converter from Map to the class of each bean annotated with JpaDto, on
 * Spring's shared DefaultConversionService. Each conversion creates a new instance through the
 * no-argument constructor. It then copies the map entries into fields of the same name, turning
 * underscore keys into camel case first.
 */
package io.gitee.open.nw.jpa;

import io.gitee.open.nw.common.base.AppContext;
import io.gitee.open.nw.common.util.StringUtil;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Field;
import java.util.Map;

import org.hibernate.id.IdentifierGenerator;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.convert.support.GenericConversionService;

/**
 * jpa及id生成策略配置
 */
@ConditionalOnClass(IdentifierGenerator.class)
public class JpaConfig implements ApplicationContextAware {

    private ApplicationContext applicationContext;


    /**
     * 结果转换到实体
     */
    @SuppressWarnings("unchecked")
    @PostConstruct
    public void init() {
        Map<String, Object> map = applicationContext.getBeansWithAnnotation(JpaDto.class);
        for (Object o : map.values()) {
            Class c = o.getClass();
            // The shared instance is global, so these converters affect every caller that uses
            // DefaultConversionService.getSharedInstance().
            GenericConversionService genericConversionService = (GenericConversionService) DefaultConversionService.getSharedInstance();
            genericConversionService.addConverter(Map.class, c, source -> {
                try {
                    Object obj = c.getDeclaredConstructor().newInstance();
                    return copyMapToObj((Map<String, Object>) source, obj);
                } catch (Exception e) {
                    // A missing or failing no-argument constructor is rethrown as
                    // FatalBeanException naming the target class.
                    throw new FatalBeanException("Jpa结果转换出错,class=" + c.getName(), e);
                }
            });
        }
    }

    private Object copyMapToObj(Map<String, Object> map, Object target) {
        // A null or empty map returns the fresh instance with no fields set.
        if (map == null || target == null || map.isEmpty()) {
            return target;
        }
        Class<?> aClass = target.getClass();
        map.forEach((k, v) -> {
            // 下划线格式的k转为驼峰格式
            String key = k;
            if (k.contains("_")) {
                key = StringUtil.underlineToCamel(k);
            }
            try {
                // Only fields declared on the class itself are found. An entry with no matching
                // field, or a value the field cannot take, is logged and skipped without stopping
                // the other entries.
                Field declaredField = aClass.getDeclaredField(key);
                declaredField.setAccessible(true);
                // Integer values are widened, so 7 becomes 7L and fits a Long field.
                if (v instanceof Integer) {
                    declaredField.set(target, Long.valueOf(v.toString()));
                } else {
                    declaredField.set(target, v);
                }
            } catch (Exception e) {
                AppContext.getLogger().warn("copyMapToObj");
            }
        });
        return target;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
