/*
 * Hibernate identifier generator that keeps an id already set on the entity and otherwise takes
 * the next id from SnowFlakeWorker. On each call it finds the entity's @Id field by reflection
 * across the class hierarchy and reads that field directly, so the same generator serves any
 * entity class.
 */
package io.gitee.open.nw.jpa;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;
import io.gitee.open.nw.common.util.SnowFlakeWorker;

import jakarta.persistence.Id;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * 雪花算法ID生成器
 */
public class SnowFlakeIdGenerator implements IdentifierGenerator {

	public static final String STRATEGY = "SnowFlakeIdGenerator";
	/**
	 * One worker, obtained when the generator is constructed, serves every generate call on this
	 * instance.
	 */
	SnowFlakeWorker snowFlakeWorker = SnowFlakeWorker.getInstance();

	/**
	 * @param sharedSessionContractImplementor session
	 * @param object                           实体对象
	 * @return id
	 * @throws HibernateException e
	 */
	@Override
	public Serializable generate(SharedSessionContractImplementor sharedSessionContractImplementor, Object object)
			throws HibernateException {
		try {
			Class<?> clazz = object.getClass();
			Field idField = findIdField(clazz);
			idField.setAccessible(true);

			// A preassigned id is returned unchanged, so callers can set ids explicitly, and
			// BaseServiceImpl.save then reads back that same value.
			Object fieldValue = idField.get(object);
			if (fieldValue != null) {
				return (Serializable) fieldValue;
			}

			// Only entities whose id field is still null reach the worker.
			return snowFlakeWorker.nextId();
		} catch (IllegalAccessException e) {
			// Reflection access failures are raised as BizException rather than
			// HibernateException.
			throw new BizException(ResultEnum.ERROR, e);
		}
	}

	private Field findIdField(Class<?> clazz) {
		// The class and then its superclasses are searched. The first @Id field wins, and no @Id
		// field throws.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			// 获取字段列表
			Field[] declaredFields = c.getDeclaredFields();
			for (Field declaredField : declaredFields) {
				if (declaredField.getAnnotation(Id.class) != null) {
					return declaredField;
				}
			}
		}

		throw new BizException(ResultEnum.ERROR, "当前实体没有主键注解");
	}

}
