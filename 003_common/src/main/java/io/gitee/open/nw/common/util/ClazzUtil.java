/*
 * Reflection helpers whose failures surface as BizException with ResultEnum.ERROR: reading a
 * superclass's type arguments, finding an annotated field up the class chain, reading and writing
 * fields regardless of access, and creating instances through a no-arg constructor.
 */
package io.gitee.open.nw.common.util;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.springframework.util.ReflectionUtils;

/**
 * 类反射工具
 */
public class ClazzUtil {

    /**
     * 直接父类的第index个泛型参数
     */
    public static Class<?> getSuperClassGenericType(Class<?> clazz, int index) {
        Type type = clazz.getGenericSuperclass();
        // Fails when the direct superclass is not parameterized; only the direct superclass is
        // inspected, never interfaces or further ancestors.
        if (!(type instanceof ParameterizedType parameterizedType)) {
            throw new BizException(ResultEnum.ERROR, clazz.getName() + " 的父类没有泛型参数");
        }
        Type argument = parameterizedType.getActualTypeArguments()[index];
        // A parameterized argument is reduced to its raw class: for extends Base<User,
        // List<Long>>, index 1 gives List. A type variable argument is neither, so the cast below
        // throws ClassCastException.
        if (argument instanceof ParameterizedType p) {
            argument = p.getRawType();
        }
        return (Class<?>) argument;
    }

    /**
     * 类及其父类中第一个带有该注解的字段
     */
    public static Field getAnnotatedFields(Class<?> clazz, Class<? extends Annotation> annotation) {
        // Searches the class itself first, then each superclass, stopping before Object.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(annotation)) {
                    return field;
                }
            }
        }
        throw new BizException(ResultEnum.ERROR, clazz.getName() + " 没有注解 " + annotation.getSimpleName() + " 的字段");
    }

    @SuppressWarnings("unchecked")
    public static <T> T getValue(Field field, Object target) {
        ReflectionUtils.makeAccessible(field);
        return (T) ReflectionUtils.getField(field, target);
    }

    public static void setValue(Field field, Object target, Object value) {
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    public static <T> T createInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new BizException(ResultEnum.ERROR, e);
        }
    }
}
