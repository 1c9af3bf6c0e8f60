/*
 * Converts request strings, such as query or path parameters, into BaseEnum constants for Spring's
 * conversion service. The string is first parsed into getValue's return type through that type's
 * static valueOf(String), then matched against each constant's value. For example, "2" becomes
 * Integer 2 when getValue returns Integer.
 */
package io.gitee.open.nw.web.converter;

import io.gitee.open.nw.common.base.BaseEnum;

import jakarta.annotation.Nonnull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterFactory;

public class EnumConverterFactory implements ConverterFactory<String, BaseEnum<?>> {


    @Override
    public <T extends BaseEnum<?>> Converter<String, T> getConverter(@Nonnull Class<T> targetType) {
        return source -> {
            BaseEnum<?>[] enumConstants = targetType.getEnumConstants();
            Method getValue;
            try {
                // getDeclaredMethod finds only a getValue declared on the target class itself. An
                // inherited getValue raises NoSuchMethodException, which is rethrown as
                // RuntimeException.
                getValue = targetType.getDeclaredMethod("getValue");
                Class<?> returnType = getValue.getReturnType();
                Method valueOf = returnType.getDeclaredMethod("valueOf", String.class);
                Object newValue = valueOf.invoke(null, source);
                for (BaseEnum<?> enumConstant : enumConstants) {
                    if (enumConstant.getValue().equals(newValue)) {
                        return (T) enumConstant;
                    }
                }
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            // A string that parses correctly but matches no constant ends here.
            throw new IllegalArgumentException("code:" + source + "非法");
        };
    }
}
