/*
 * Generic CRUD service that converts between query, view and entity objects by bean copying and
 * sends them through one injected BaseRepository. The constructor resolves the view and entity
 * classes and the entity's @Id field by reflection, and every conversion and id read depends on
 * them. Queries call overridable hooks first: a non-null Specification is used as given, otherwise
 * the query object becomes an entity probe for an Example search. Update, delete and the cached
 * lookup share one cache region named after the concrete class, keyed by the id's string form.
 */
package io.gitee.open.nw.jpa;

import io.gitee.open.nw.cache.CacheClient;
import io.gitee.open.nw.common.base.BaseService;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.PageVo;
import io.gitee.open.nw.common.base.ResultEnum;
import io.gitee.open.nw.common.util.BeanUtil;
import io.gitee.open.nw.common.util.ClazzUtil;

import jakarta.persistence.Id;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

/**
 * 提供通用的CRUD
 * Q 为query类型
 * V 为 vo类型
 * E 为实体类
 * ID 为实体对应的id类型
 */
public class BaseServiceImpl<Q, V, E, ID> implements BaseService<Q, V, ID> {

    Class<?> voClass;
    Class<?> entityClass;
    Field idField;

    @Autowired
    private BaseRepository<E, ID> baseRepository;

    @Autowired
    private CacheClient cacheClient;

    private String cacheName;


    /**
     * Runs before field injection, so it can rely only on reflection and never on the repository
     * or the cache. The type arguments are read from the runtime subclass, and positions 1 and 2
     * are taken as the view and entity classes.
     */
    public BaseServiceImpl() {
        Class<? extends BaseServiceImpl> clazz = this.getClass();
        voClass = ClazzUtil.getSuperClassGenericType(clazz, 1);
        entityClass = ClazzUtil.getSuperClassGenericType(clazz, 2);
        idField = ClazzUtil.getAnnotatedFields(entityClass, Id.class);
        idField.setAccessible(true);
        // A subclass named UserServiceImpl caches under "UserServiceImpl:CacheByKey".
        cacheName = clazz.getSimpleName() + ":CacheByKey";
    }


    /**
     * 分页查询
     * 优先使用queryPageSpecification，如果返回null则使用实体Example查询
     *
     * @param param    查询参数
     * @param pageable 分页信息
     * @return 分页数据
     */
    @Override
    public PageVo<V> queryPage(Q param, Pageable pageable) {
        Specification<E> specification = queryPageSpecification(param);
        Page<E> page;
        // With no Specification, the query object is copied into a fresh entity and used as an
        // Example probe; Spring Data's default matcher ignores null properties, so unset query
        // fields do not filter.
        if (specification == null) {
            E entityParam = transQueryEntity(param);
            page = baseRepository.findAll(Example.of(entityParam), pageable);
        } else {
            page = baseRepository.findAll(specification, pageable);
        }
        return PageVo.buildFrom(page, entities -> entities.stream().map(this::transVo).collect(Collectors.toList()));
    }

    /**
     * 分页查询的条件,返回null时使用Example查询
     *
     * @param param 查询参数
     * @return 返回某个条件
     */
    protected Specification<E> queryPageSpecification(Q param) {
        return null;
    }


    @Override
    public List<V> queryList(Q param) {
        Specification<E> specification = queryListSpecification(param);
        List<E> entityList;
        if (specification == null) {
            E entityParam = transQueryEntity(param);
            // The sort hook applies only on the Example path; the Specification path returns its
            // results unsorted.
            Sort orders = queryListExampleSort(param);
            if (orders != null) {
                entityList = baseRepository.findAll(Example.of(entityParam), orders);
            } else {
                entityList = baseRepository.findAll(Example.of(entityParam));
            }
        } else {
            entityList = baseRepository.findAll(specification);
        }
        return entityList.stream().map(this::transVo).collect(Collectors.toList());
    }


    /**
     * 列表条件相关排序，若无需排序可以返回null
     *
     * @param param 查询的条件
     * @return 返回排序的条件
     */
    protected Sort queryListExampleSort(Q param) {
        return null;
    }


    /**
     * 返回查询列表的条件，若返回为null则使用Example查询
     *
     * @param param 查询的条件
     * @return 返回查询的条件
     */
    protected Specification<E> queryListSpecification(Q param) {
        return null;
    }


    @Override
    public ID save(Q param) {
        E entity = transQueryEntity(param);
        baseRepository.save(entity);
        // The return value of save is discarded, and the id is read back from the entity passed
        // in, which is where a generated id is written when a new entity is persisted.
        return ClazzUtil.getValue(idField, entity);
    }

    @Override
    public void update(V param) {
        E transEntity = transVoEntity(param);
        // The hook runs before the id is read, so any change it makes to the id field decides
        // which row is loaded.
        dealParamBeforeUpdate(transEntity);
        ID key = ClazzUtil.getValue(idField, transEntity);
        Optional<E> byId = baseRepository.findById(key);
        if (byId.isEmpty()) {
            throw new BizException(ResultEnum.ERROR, "Can't Find The Date Id " + key);
        }
        // Fields are copied from the converted request onto the loaded row. That row, not the
        // request, is what gets saved, passed to the after-update hook and cached.
        BeanUtil.updateObject(transEntity, byId.get());
        baseRepository.save(byId.get());
        doAfterUpdate(byId.get());
        // The cache is only refreshed when the key is already cached, so updates never add new
        // entries. The cached value is the row as stored, not the partial request.
        if (cacheClient.getCache(cacheName, String.valueOf(key)) != null) {
            cacheClient.addCache(cacheName, String.valueOf(key), transVo(byId.get()));
        }
    }

    /**
     * 更新之前处理需要更新的对象,实现此方法可以更新前对传入的对象进行修改
     *
     * @param param 实体对象
     */
    protected void dealParamBeforeUpdate(E param) {

    }

    /**
     * 更新后进行的操作
     *
     * @param param 实体对象
     */
    protected void doAfterUpdate(E param) {
    }


    @Override
    public void delete(ID id) {
        baseRepository.deleteById(id);
        // Eviction uses the same key form as update and the cached lookup: id 42 becomes "42" in
        // all three.
        cacheClient.delCache(cacheName, String.valueOf(id));
    }


    @Override
    public V queryByKey(ID id) {
        Optional<E> byId = baseRepository.findById(id);
        if (byId.isEmpty()) {
            throw new BizException(ResultEnum.ERROR, "Can't Find The Date Id " + id);
        }
        return transVo(byId.get());
    }

    @Override
    public V queryByKeyWithCache(ID id) {
        // On a miss, the loader ignores its key argument and calls queryByKey with the original
        // id, so a missing row raises the same BizException from inside the loader.
        return cacheClient.getCache(cacheName, id + "", (key) -> queryByKey(id));
    }


    /**
     * 将数据库查询出来的entity转为vo
     *
     * @param entity entity
     * @return vo对象
     */
    protected V transVo(E entity) {
        // Each call creates a new view instance from voClass and copies the entity's properties
        // into it; the cast is unchecked.
        return (V) BeanUtil.convertTo(entity, () -> ClazzUtil.createInstance(voClass));
    }

    /**
     * 将前端传过来的vo转换为Entity
     *
     * @param vo vo
     * @return entity
     */
    protected E transVoEntity(V vo) {
        return (E) BeanUtil.convertTo(vo, () -> ClazzUtil.createInstance(entityClass));
    }

    /**
     * 将前端传过来的query转换为Entity
     *
     * @param query query
     * @return entity
     */
    protected E transQueryEntity(Q query) {
        return (E) BeanUtil.convertTo(query, () -> ClazzUtil.createInstance(entityClass));
    }

}
