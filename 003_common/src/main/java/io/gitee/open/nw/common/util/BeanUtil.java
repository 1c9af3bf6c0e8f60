/*
 * Reflection helpers that reshape plain objects: they build a parent/child tree in place from a
 * flat list, flatten fields into insertion-ordered maps, and copy properties through Spring's
 * BeanUtils into new or existing targets. Conversions take a Supplier for each new target and an
 * optional callback that runs after the copy, so extra mapping sees the fields already copied and
 * can override them. Tree building reads and writes fields through ClazzUtil, while map flattening
 * uses Spring's ReflectionUtils or raw Field access.
 */
package io.gitee.open.nw.common.util;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.ReflectionUtils;

/**
 * 关于Bean操作的工具类
 *
 */
public class BeanUtil {

    private static final Logger log = LoggerFactory.getLogger(BeanUtil.class);

    /**
     * 将列表组装成树：父ID不为空的元素从列表中移出，放入其父元素的子节点字段
     * @param dataList          数据列表，处理后只保留根节点
     * @param childrenFieldName 子节点字段名
     * @param idFieldName       主键字段名
     * @param parentIdFieldName 父ID字段名
     * @param <T>               元素类型
     */
    public static <T>  void treefy(List<T> dataList, String childrenFieldName, String idFieldName,  String parentIdFieldName) {
        // An empty list returns at once. All three fields are looked up with getDeclaredField on
        // the first element's class, so they must be declared on that class itself, not inherited.
        if (dataList.isEmpty()) {
            return;
        }
        Class<?> clazz = dataList.get(0).getClass();
        try {
            Field idField = clazz.getDeclaredField(idFieldName);
            Field parentIdField = clazz.getDeclaredField(parentIdFieldName);
            HashMap<Object, T> map = new HashMap<>();
            Iterator<T> iterator = dataList.iterator();
            List<T> children = new ArrayList<>();
            // One pass moves every element with a non-null parent id into children and indexes
            // every element, root or not, by id, so a child can later find a parent that is itself
            // a child. With duplicate ids, the last element wins.
            while (iterator.hasNext()) {
                T next = iterator.next();
                Object parentId = ClazzUtil.getValue(parentIdField, next);
                Object id = ClazzUtil.getValue(idField, next);
                if (parentId != null) {
                    iterator.remove();
                    children.add(next);
                }
                map.put(id, next);
            }
            Field childrenField = clazz.getDeclaredField(childrenFieldName);

            // Children attach in list order, and the parent's list is created on first use. A
            // child whose parent id matches no element is still removed from dataList and ends up
            // nowhere. Example: ids 1,2,3 with parents null,1,2 leave only 1 in dataList, with 1
            // holding 2 and 2 holding 3.
            children.forEach(t -> {
                Object parentId = ClazzUtil.getValue(parentIdField, t);
                T parent = map.get(parentId);
                if (parent != null) {
                    List<T> value = ClazzUtil.getValue(childrenField, parent);
                    if (value == null) {
                        value = new ArrayList<>();
                        ClazzUtil.setValue(childrenField, parent, value);
                    }
                    value.add(t);

                }
            });

        } catch (NoSuchFieldException e) {
            // A wrong field name surfaces as an unchecked exception wrapping NoSuchFieldException.
            throw new RuntimeException(e);
        }
    }


    /**
     * 对象转换成Map
     * @param objs 待转换的对象，可多个
     * @return 转换后的Map
     */
    public static Map<String, Object> objectToMap(Object... objs) {
        // Fields of all objects, superclass fields included, go into one LinkedHashMap; a
        // same-named field in a later object replaces the value but keeps the first position. Null
        // values and serialVersionUID are skipped.
        try {
            Map<String, Object> map = new LinkedHashMap<>();

            for (Object obj : objs) {
                Class<?> clazz = obj.getClass();
                ReflectionUtils.doWithFields(clazz, f -> {
                    String name = f.getName();
                    if ("serialVersionUID".equals(name)) {
                        return;
                    }
                    ReflectionUtils.makeAccessible(f);
                    Object field = ReflectionUtils.getField(f, obj);
                    if (field != null) {
                        if (field instanceof Date) {
                            // Dates are stored as text in yyyy-MM-dd HH:mm:ss form; every other
                            // value is stored as is.
                            map.put(name, DateFormatUtils.format((Date) field, "yyyy-MM-dd HH:mm:ss"));
                        } else {
                            map.put(name, field);
                        }

                    }
                });
            }
            return map;
        } catch (Exception e) {
            log.error("对象转换Map失败",e);
            // Any failure, including a null element in objs, is logged and rethrown as a
            // BizException carrying ResultEnum.ERROR.
            throw new BizException(ResultEnum.ERROR,"转换对象失败");
        }
    }

    /**
     * Checks the package name prefix, so subpackages such as java.lang.reflect also count.
     */
    public static boolean isLangPackage(Class<?> clazz) {
        return clazz.getPackage().getName().startsWith("java.lang");
    }

    /**
     * 对象转换成Map
     * @param obj 转换的对象
     * @return 转换成功的Map
     */
    public static Map<String, Object> objectToUnderlineMap(Object obj) {
        try {

            Map<String, Object> map = new LinkedHashMap<>();
            Class<?> clazz = obj.getClass();
            // Only fields declared on the object's own class are read, and their names go through
            // StringUtil.camelToUnderline. Unlike objectToMap, dates stay as Date objects and a
            // failure returns null instead of throwing.
            for (Field field :  clazz.getDeclaredFields()) {
                field.setAccessible(true);
                String fieldName = field.getName();
                Object value = field.get(obj);
                if (value != null) {
                    map.put(StringUtil.camelToUnderline(fieldName),value);
                }
            }
            return map;
        } catch (Exception e) {
            log.error("对象转换Map失败",e);
            return null;
        }
    }


    /**
     * 对象转换
     *
     * @param source         要转换的对象
     * @param targetSupplier 目标对象
     * @param <S>            要转换的对象的类型
     * @param <T>            目标对象的类型
     * @return 返回目标对象
     */
    public static <S, T> T convertTo(@NonNull S source, @NonNull Supplier<T> targetSupplier) {
        // Same copy without a callback.
        return convertTo(source, targetSupplier, null);
    }

    /**
     * 对象更新到目标对象，忽略null字段, 忽略字段列表
     * @param source 源
     * @param target 目标
     * @param ignore 忽略的字段
     * @param <S> 类型
     */
    public static <S> void updateObject(S source, S target,String...ignore) {
        // A null source leaves target untouched.
        if (source == null) {
            return;
        }

        // createTime and updateTime are always left as they are in target, along with any names
        // passed in.
        List<String> ignoreList = new ArrayList<>();
        ignoreList.add("createTime");
        ignoreList.add("updateTime");
        ignoreList.addAll(Arrays.asList(ignore));
        // Every null field of source, superclass fields included, is added to the ignore list, so
        // copyProperties only overwrites target properties whose matching source field holds a
        // value. Example: source {name="a", age=null} into target {name="b", age=3} gives
        // {name="a", age=3}.
        ReflectionUtils.doWithFields(source.getClass(),f -> {
            try {
                f.setAccessible(true);
                if (ReflectionUtils.getField(f, source) == null) {
                    ignoreList.add(f.getName());
                }
            } catch (Exception e) {
             // A reflection failure becomes a PARAM_ERROR BizException.
             throw new BizException(ResultEnum.PARAM_ERROR,e);
            }
        });
        BeanUtils.copyProperties(source,target,ignoreList.toArray(new String[0]));
    }


    /**
     * 对象转换，提供转换后的回调方法
     *
     * @param source         要转换的对象
     * @param targetSupplier 目标对象
     * @param callBack       回调方法
     * @param <S>            要转换的对象的类型
     * @param <T>            目标对象的类型
     * @return 返回目标对象
     */
    public static <S, T> T convertTo(@NonNull S source, @NonNull Supplier<T> targetSupplier, ConvertCallBack<S, T> callBack) {
        // The supplier is called once per conversion, and properties are copied before the
        // callback runs.
        T target = targetSupplier.get();
        BeanUtils.copyProperties(source, target);
        if (callBack != null) {
            callBack.callBack(source, target);
        }
        return target;
    }

    /**
     * 集合转换
     *
     * @param sources        原集合
     * @param targetSupplier 目标对象
     * @param <S>            要转换的对象的类型
     * @param <T>            目标对象的类型
     * @return 返回目标对象集合
     */
    public static <S, T> List<T> convertListTo(@NonNull List<S> sources, @NonNull Supplier<T> targetSupplier) {
        return convertListTo(sources, targetSupplier, null);
    }

    /**
     * 集合转换
     *
     * @param sources        原集合
     * @param targetSupplier 目标对象
     * @param callBack       回调方法
     * @param <S>            要转换的对象的类型
     * @param <T>            目标对象的类型
     * @return 返回目标对象集合
     */
    public static <S, T> List<T> convertListTo(@NonNull List<S> sources, @NonNull Supplier<T> targetSupplier, ConvertCallBack<S, T> callBack) {
        // The result is presized to the source count and keeps source order. The supplier is
        // called for each element, so it must return a new instance every time, or all entries
        // would be the same object.
        List<T> list = new ArrayList<>(sources.size());
        for (S source : sources) {
            T target = targetSupplier.get();
            BeanUtils.copyProperties(source, target);
            if (callBack != null) {
                callBack.callBack(source, target);
            }
            list.add(target);
        }
        return list;
    }

    /**
     * Hook run after each property copy, given the source and the already populated target.
     */
    @FunctionalInterface
    public interface ConvertCallBack<S, T> {

        /**
         * 对象转换，提供转换后的回调方法
         *
         * @param source 要转换的对象
         * @param target 目标对象
         */
        void callBack(S source, T target);

    }

}
