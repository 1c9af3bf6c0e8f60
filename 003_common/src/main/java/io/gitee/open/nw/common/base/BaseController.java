/*
 * Generic REST controller that answers each BaseFace endpoint by delegating to an autowired
 * BaseService, whose view and parameter types are both V, and wrapping the outcome in Result.ok.
 * Subclasses fix V and ID. Only paging has a hook, dealParamBeforeQueryPage, which may adjust
 * param or pageable in place before the service query runs.
 */
package io.gitee.open.nw.common.base;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;

/**
 * 基本控制器
 *
 * @param <V>  绑定的VO
 * @param <ID> 绑定的ID
 */
public class BaseController<V,ID> implements BaseFace<V,ID>{


    @Autowired
    private BaseService<V,V,ID> baseService;

    @Override
    public Result<PageVo<V>> queryPage(V param, Pageable pageable) {
        dealParamBeforeQueryPage(param,pageable);
        return Result.ok(baseService.queryPage(param,pageable));
    }

    /**
     * Empty by default, so the service sees param and pageable exactly as bound.
     */
    protected void  dealParamBeforeQueryPage( V param, Pageable pageable){
    }

    @Override
    public Result<List<V>> queryList(V param) {
        return Result.ok(baseService.queryList(param));
    }

    @Override
    public Result<ID> save(V param) {
        return Result.ok(baseService.save(param));
    }

    @Override
    public Result<?> update(V param) {
        baseService.update(param);
        return Result.ok();
    }

    @Override
    public Result<?> delete(ID id) {
        baseService.delete(id);
        return Result.ok();
    }
}
