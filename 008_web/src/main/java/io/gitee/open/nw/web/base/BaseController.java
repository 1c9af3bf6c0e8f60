/*
 * Gives every BaseFace endpoint a body by passing it straight to one injected BaseService. The
 * service uses the same type V for query input and output, and info maps to queryByKey.
 */
package io.gitee.open.nw.web.base;

import io.gitee.open.nw.common.base.BaseService;
import io.gitee.open.nw.common.base.PageVo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;

public class BaseController<V, ID> implements BaseFace<V, ID> {
    /**
     * Injection is matched by the generic types a subclass fixes for V and ID, so one BaseService
     * bean with those types must exist.
     */
    @Autowired
    private BaseService<V, V, ID> baseService;

    @Override
    public PageVo<V> queryPage(V param, Pageable pageable) {
        return baseService.queryPage(param, pageable);
    }

    @Override
    public List<V> queryList(V param) {
        return baseService.queryList(param);
    }

    @Override
    public ID save(V param) {
        return baseService.save(param);
    }

    @Override
    public V info(ID id) {
        return baseService.queryByKey(id);
    }

    @Override
    public void update(V param) {
        baseService.update(param);
    }

    @Override
    public void delete(ID id) {
        baseService.delete(id);
    }
}
