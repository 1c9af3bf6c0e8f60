package io.gitee.open.nw.common.base;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description : 公共类型的Service，通过继承本类，实现CRUD基础方法
 */
public interface BaseService<Q, V, ID> {

    /**
     * 分页查询
     *
     * @param query    查询条件
     * @param pageable 分页和排序条件
     * @return 查询后的结果
     */
    PageVo<V> queryPage(Q query, Pageable pageable);

    /**
     * 查询结果列表
     *
     * @param query 查询条件
     * @return 查询结果
     */
    List<V> queryList(Q query);

    /**
     * 保存
     * @param vo 需要保存的数据
     * @return 返回保存后的主键
     */
    ID save(Q vo);

    /**
     * 更新
     * @param vo 需要更新的数据
     */
    @Transactional(rollbackFor = Exception.class)
    void update(V vo);

    /**
     * 根据主键删除
     *
     * @param key 主键
     */
    @Transactional(rollbackFor = Exception.class)
    void delete(ID key);

    /**
     * 根据主键查询
     * @param id 主键
     * @return 返回实体数据
     */
    V queryByKey(ID id);

    /**
     * Lookup by primary key like queryByKey, in a variant named for caching. Each implementation
     * decides what is cached, and for how long.
     */
    V queryByKeyWithCache(ID id);

}
