/*
 * Declares the five CRUD endpoints that BaseController implements, with mapping and OpenAPI
 * annotations on the interface: GET page, GET on the base path, POST, PUT and DELETE. No V
 * parameter has @RequestBody, so Spring binds its fields from request parameters, not from a JSON
 * body. Pageable comes from paging parameters, and delete needs an id request parameter.
 */
package io.gitee.open.nw.common.base;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springdoc.core.annotations.ParameterObject;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 基本控制面面
 *
 * @param <V>  绑定的VO
 * @param <ID> 绑定的ID
 */
public interface BaseFace<V,ID> {


    @GetMapping(value = "page")
    @Operation(summary = "获取分页")
    Result<PageVo<V>> queryPage(@ParameterObject V param, @ParameterObject Pageable pageable);

    @GetMapping
    @Operation(summary = "获取列表")
    Result<List<V>> queryList(@ParameterObject V param);


    @PostMapping
    @Operation(summary = "新增")
    Result<ID> save(@ParameterObject V param);


    @PutMapping()
    @Operation(summary = "修改")
    Result<?> update(@ParameterObject V param);


    @DeleteMapping()
    @Operation(summary = "删除")
    Result<?> delete(@RequestParam("id") ID id);
}
