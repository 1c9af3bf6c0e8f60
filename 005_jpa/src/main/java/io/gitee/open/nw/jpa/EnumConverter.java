/*
 * JPA converter that stores a BaseEnum attribute as its value and restores it by comparing the
 * values' string forms.
 */
package io.gitee.open.nw.jpa;

import io.gitee.open.nw.common.base.BaseEnum;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Jpa 使用 BaseEnum 作为实体字段
 *
 */
@Converter(autoApply = true)
public class EnumConverter<S extends BaseEnum<T>, T> implements AttributeConverter<S, T> {

    private final Class<S> enumType;

    /**
     * Reads S from the generic superclass, so it works only when instantiated as a subclass that
     * fixes S; the raw class's superclass is Object, not a ParameterizedType.
     */
    @SuppressWarnings("unchecked")
    public EnumConverter() {
        Type type = this.getClass().getGenericSuperclass();
        var actualTypeArguments = ((ParameterizedType) type).getActualTypeArguments();
        enumType = (Class<S>) actualTypeArguments[0];
    }

    @Override
    public T convertToDatabaseColumn(S s) {
        if (s != null) {
            return s.getValue();
        }
        return null;
    }

    @Override
    public S convertToEntityAttribute(T t) {
        S[] enumConstants = enumType.getEnumConstants();
        for (S enumConstant : enumConstants) {
            // Comparison uses String.valueOf, so an Integer value 1 matches a Long column value 1;
            // the first matching constant in declaration order wins.
            if (String.valueOf(enumConstant.getValue()).equals(String.valueOf(t))) {
                return enumConstant;
            }
        }
        return null;
    }
}
