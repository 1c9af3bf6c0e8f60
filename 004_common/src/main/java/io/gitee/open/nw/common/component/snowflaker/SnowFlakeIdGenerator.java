/*
 * Hibernate identifier generator that keeps an id the entity already holds and otherwise takes the
 * next value from the shared SnowFlakeWorker instance. The id field is found by its @Id
 * annotation, searching the entity class first and then its superclasses.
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
 * 自定义主键生成器
 */

public class SnowFlakeIdGenerator implements IdentifierGenerator {

    SnowFlakeWorker snowFlakeWorker = SnowFlakeWorker.getInstance();

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object entity) throws HibernateException {
        try {
            // 实体必须有@Id注解的主键
            Class<?> clazz = entity.getClass();
            Field idField = findIdField(clazz);
            // setAccessible lets the value of a private id field be read.
            idField.setAccessible(true);
            Object idValue = idField.get(entity);
            // A preset id is returned unchanged, so callers may assign ids themselves.
            if (idValue != null) {
                return (Serializable) idValue;
            }
            // 主键为空时使用雪花算法生成
            return snowFlakeWorker.nextId();
        } catch (IllegalAccessException e) {
            throw new BizException(ResultEnum.ERROR, e);
        }
    }


    private Field findIdField(Class<?> clazz) {
        // The class and then its superclasses are searched.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Field[] declaredFields = c.getDeclaredFields();
            for (Field declaredField : declaredFields) {
                if (declaredField.getAnnotation(Id.class) != null) {
                    return declaredField;
                }
            }
        }
        // Reached only when no class in the hierarchy declares an @Id field.
        throw new BizException(ResultEnum.ERROR, "当前实体没有主键注解");
    }
}
