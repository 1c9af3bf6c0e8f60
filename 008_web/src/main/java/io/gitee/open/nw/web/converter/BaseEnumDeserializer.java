/*
 * Lets fastjson2 read and write any BaseEnum type by the value its getValue returns rather than by
 * the constant's name. Two modules do the work: the reader module matches an incoming JSON value
 * against each constant's getValue, and the writer module emits getValue in place of the constant.
 * Neither takes effect until init registers both with the global JSON object.
 */
package io.gitee.open.nw.web.converter;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.modules.ObjectReaderModule;
import com.alibaba.fastjson2.modules.ObjectWriterModule;
import com.alibaba.fastjson2.reader.ObjectReader;
import com.alibaba.fastjson2.writer.ObjectWriter;

import io.gitee.open.nw.common.base.BaseEnum;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseEnumDeserializer {

    private static final Logger log = LoggerFactory.getLogger(BaseEnumDeserializer.class);


    /**
     * Supplies a reader only for classes assignable to BaseEnum; every other type is left to the
     * modules registered before it.
     */
    public static class BaseEnumReaderModule implements ObjectReaderModule {

        @Override
        public ObjectReader<?> getObjectReader(Type type) {
            if (type instanceof Class<?> enumClass && BaseEnum.class.isAssignableFrom(enumClass)) {
                // The field type decides how the raw JSON value is parsed. For example, if
                // getValue returns Integer, the JSON value 2 is read as Integer 2 and then
                // compared by equals with each constant's value.
                return (jsonReader, fieldType, fieldName, features) -> {
                    if (fieldType instanceof Class<?> clazz) {
                        try {
                            Class<?> returnType = clazz.getMethod("getValue").getReturnType();
                            Object read = jsonReader.read(returnType);
                            BaseEnum<?>[] enumConstants = (BaseEnum<?>[]) clazz.getEnumConstants();
                            for (BaseEnum<?> enumConstant : enumConstants) {
                                if (enumConstant.getValue().equals(read)) {
                                    return enumConstant;
                                }
                            }
                            // A value that matches no constant deserializes to null rather than
                            // failing.
                            return null;
                        } catch (NoSuchMethodException e) {
                            throw new BizException(ResultEnum.ERROR, "Fastjson2 enum read error", e);
                        }
                    } else return null;
                };
            }
            // Returning the default tells fastjson2 that this module has no reader for the type.
            return ObjectReaderModule.super.getObjectReader(type);
        }
    }

    public static class BaseEnumWriteModule implements ObjectWriterModule {
        @Override
        public ObjectWriter<?> getObjectWriter(Type objectType, Class objectClass) {
            if (objectType instanceof Class<?> enumClass && BaseEnum.class.isAssignableFrom(enumClass)) {
                // The constant is replaced by its code, so an enum whose getValue returns 2 is
                // written as 2, not as its name.
                return (jsonWriter, object, fieldName, fieldType, features) -> {
                    if (object instanceof BaseEnum<?> baseEnum) {
                        Object code = baseEnum.getValue();
                        jsonWriter.writeAny(code);
                    }
                };
            }
            return ObjectWriterModule.super.getObjectWriter(objectType, objectClass);
        }

    }

    /**
     * Registration is global. Only JSON calls made after this runs see the enum handling.
     */
    public static void init() {
        JSON.register(new BaseEnumReaderModule());
        JSON.register(new BaseEnumWriteModule());
    }

}
