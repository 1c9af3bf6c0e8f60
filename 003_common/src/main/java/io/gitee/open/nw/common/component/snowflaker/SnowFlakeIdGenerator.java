/*
 * A Hibernate identifier generator. For each entity being saved, it searches the class for the
 * field annotated with @Id and reads that field's current value. A value that is already set is
 * returned unchanged; otherwise a new id is taken from the worker obtained through
 * SnowFlakeWorker.getInstance(). STRATEGY holds this class's fully qualified name as a string.
 */
package io.gitee.open.nw.common.component.snowflaker;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import jakarta.persistence.Id;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * @description: SnowFlake雪花算法@Id生成器
 **/
public class SnowFlakeIdGenerator implements IdentifierGenerator {

    public static final String STRATEGY = "io.gitee.open.nw.common.component.snowflaker.SnowFlakeIdGenerator";

    /**
     * Obtained once, when the generator instance is created; every id this instance generates
     * comes from this worker.
     */
    SnowFlakeWorker snowFlakeWorker = SnowFlakeWorker.getInstance();

    @Override
    public Serializable generate(SharedSessionContractImplementor sharedSessionContractImplementor, Object o) throws HibernateException {
        try {
            Class<?> clazz = o.getClass();
            // 获取实体类中的 @ID属性
            Field idField = findIdField(clazz);
            // Needed because the @Id field may be private. If there is no @Id field at all,
            // findIdField has already thrown BizException by this point.
            idField.setAccessible(true);
            Object fieldValue = idField.get(o);
            // A caller-assigned key is kept, so it is not overwritten. Only a null id falls
            // through to the snowflake worker.
            if (fieldValue != null) {
                return (Serializable) fieldValue;
            }
        }catch (IllegalAccessException e) {
            // 上面用了setAccessible(true)，这里不会抛异常
            throw new  BizException(ResultEnum.ERROR,  e);
        }
        // Reached only when the @Id field holds null.
        return snowFlakeWorker.nextId();
    }

    /** 找到@Id注解标注的 字段 */
    private Field findIdField(Class<?> clazz) {
        // The class and then its superclasses are searched; with no @Id field the exception below
        // is thrown.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Field[] declaredFields = c.getDeclaredFields();
            for (Field declaredField : declaredFields) {
                if (declaredField.getAnnotation(Id.class) != null) {
                    return declaredField;
                }
            }
        }
        // An entity with no @Id anywhere in its class hierarchy fails the save here instead of
        // getting an id.
        throw new BizException(ResultEnum.ERROR, "当前实体没有主键注解");
    }
}
