/*
 * Generic CRUD service that converts between a view type V and a JPA entity E, queries through an
 * autowired BaseRepository, and caches single records by key through CacheClient. The constructor
 * reflectively resolves the V and E classes and the entity's @Id field from the runtime subclass.
 * Lists and pages use the subclass's Specification when one is returned, and otherwise a query by
 * example built from the converted parameter. Update and delete keep this service's cache map in
 * step with the rows they change.
 */
package io.gitee.open.nw.common.base;

import io.gitee.open.nw.common.component.CacheClient;
import io.gitee.open.nw.common.util.BeanUtil;
import io.gitee.open.nw.common.util.ClazzUtil;

import jakarta.persistence.Id;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

/**
 * 基本业务
 *
 * @param <V>  视图
 * @param <E>  实体
 * @param <ID> 主键
 */
public class BaseServiceImpl<V, E, ID> implements BaseService<V, V, ID> {

    private final static Logger log = LoggerFactory.getLogger(BaseServiceImpl.class);
    /**
     * Set once in the constructor from type arguments 0 and 1, and used to create fresh targets
     * for each conversion.
     */
    Class<?> voClass;
    Class<?> entityClass;
    Field idField;

    public BaseServiceImpl() {
        Class<? extends BaseServiceImpl> clazz = getClass();
        voClass = ClazzUtil.getSuperClassGenericType(clazz, 0);
        entityClass = ClazzUtil.getSuperClassGenericType(clazz, 1);
        idField = ClazzUtil.getAnnotatedFields(entityClass,Id.class);
        idField.setAccessible(true);
        // One cache map per concrete service: a subclass OrderServiceImpl uses
        // OrderServiceImpl:CacheByKey, which CacheClient further prefixes with the application
        // name.
        cacheName = clazz.getSimpleName()+":CacheByKey";
    }

    /**
     * Injected after construction, so the constructor cannot use the repository or the cache
     * client.
     */
    @Autowired
    private BaseRepository<E, ID> baseRepository;

    @Autowired
    private CacheClient cacheClient;

    private String cacheName;

    @Override
    public PageVo<V> queryPage(V param, Pageable pageable){
        Specification<E> specification = queryPageSpecification(param);
        Page<E> page;
        // A null Specification means query by example, where the converted entity's non-null
        // properties become exact-match filters under Spring Data's default matcher.
        if(specification == null){
            E entityParam = transEntity(param);
            page = baseRepository.findAll(Example.of(entityParam), pageable);
        }else{
            page = baseRepository.findAll(specification, pageable);
        }
        return PageVo.buildFrom(page, entities -> entities.stream().map(this::transVo).collect(Collectors.toList()));
    }

    protected Specification<E> queryPageSpecification(V param) {
        return null;
    }

    @Override
    public List<V> queryList(V param) {
        Specification<E> specification = queryListSpecification(param);
        List<E> entityList;
        if(specification == null){
            E entityParam = transEntity(param);
            // The sort hook applies only on the example path. A Specification from
            // queryListSpecification runs unsorted.
            Sort orders = queryListExampleSort(param);
            if(orders!=null) {
                entityList =  baseRepository.findAll(Example.of(entityParam), orders);
            }else {
                entityList =  baseRepository.findAll(Example.of(entityParam));
            }
        }else {
            entityList = baseRepository.findAll(specification);
        }
        return entityList.stream().map(this::transVo).collect(Collectors.toList());
    }

    protected Sort queryListExampleSort(V param){
        return null;
    }

    protected Specification<E> queryListSpecification(V param) {
        return null;
    }

    @Override
    public ID save(V param) {
        E entity = transEntity(param);
        baseRepository.save(entity);
        // The key is read from the instance handed to save, not from save's return value.
        return ClazzUtil.getValue(idField, entity);
    }

    @Override
    public void update(V param) {
        E transEntity = transEntity(param);
        // Runs before the lookup, so the hook can change the key or the values that get merged.
        dealParamBeforeUpdate(transEntity);
        ID key = ClazzUtil.getValue(idField,transEntity);
        Optional<E> byId = baseRepository.findById(key);
        if(byId.isEmpty()){
            throw new BizException(ResultEnum.ERROR,"找不到主键为"+key+"的数据");
        }
        // The loaded entity, after the merge, is what gets saved, passed to doAfterUpdate and
        // cached, not transEntity.
        BeanUtil.updateObject(transEntity, byId.get());
        baseRepository.save(byId.get());
        doAfterUpdate(byId.get());
        // The cache entry is replaced only if one already exists, with the row as stored. The key
        // is String.valueOf(id).
        cacheClient.updateMapCache(cacheName,String.valueOf(key),transVo(byId.get()));
    }

    protected void dealParamBeforeUpdate(E entity) {
    }

    protected void doAfterUpdate(E transEntity) {
    }

    @Override
    public void delete(ID id) {
        // The cache entry is dropped only after deleteById returns; if it throws, the cache is
        // left unchanged.
        baseRepository.deleteById(id);
        cacheClient.delMapCache(cacheName, String.valueOf(id));
    }

    @Override
    public V queryByKey(ID id) {
        Optional<E> byId = baseRepository.findById(id);
        if(byId.isEmpty()){
            throw new BizException(ResultEnum.ERROR,"找不到主键为"+id+"的数据");
        }
        return transVo(byId.get());
    }

    @Override
    public V queryByKeyWithCache(ID id) {
        // ""+id gives the same key as String.valueOf(id) in update and delete, so all three touch
        // one entry. A missing row throws in queryByKey and reaches the caller as that
        // BizException.
        return cacheClient.getMapCache(cacheName, ""+id, (key)-> queryByKey(id));
    }

    /**
     * 将Entity转为VO
     */
    protected V transVo(E entity) {
        return BeanUtil.convertTo(entity, () -> ClazzUtil.createInstance(voClass));
    }

    /**
     * 将VO转为Entity
     */
    protected E transEntity(V vo) {
        return BeanUtil.convertTo(vo, () -> ClazzUtil.createInstance(entityClass));
    }

}
