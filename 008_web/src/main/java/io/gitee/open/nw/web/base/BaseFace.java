package io.gitee.open.nw.web.base;

import io.gitee.open.nw.common.base.PageVo;
import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springdoc.core.annotations.ParameterObject;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Paths are relative to the implementing controller's own mapping. save and update bind V from
 * query or form parameters, not a JSON body; info reads the id from the path, delete from an "id"
 * request parameter.
 */
public interface BaseFace<V, ID> {
    /**
     * 查询页面
     * @param param    param
     * @param pageable 分页参数
     * @return {@link PageVo}<{@link V}>
     */
    @GetMapping("page")
    @Operation(summary = "获取分页")
    PageVo<V> queryPage(@ParameterObject V param, @ParameterObject Pageable pageable);

    /**
     * 查询列表
     * @param param 参数
     * @return {@link List}<{@link V}>
     */
    @GetMapping
    @Operation(summary = "获取列表")
    List<V> queryList(@ParameterObject V param);

    /**
     * 保存
     * @param param 参数
     * @return {@link ID}
     */
    @PostMapping
    @Operation(summary = "新增")
    ID save(@ParameterObject V param);

    /**
     * 信息
     * @param id ID
     * @return {@link V}
     */
    @GetMapping("{id}")
    @Operation(summary = "详情")
    V info(@PathVariable("id") ID id);

    /**
     * 更新
     * @param param 参数
     */
    @PutMapping
    @Operation(summary = "修改")
    void update(@ParameterObject V param);

    /**
     * 删除
     * @param id ID
     */
    @DeleteMapping
    @Operation(summary = "删除")
    void delete(@RequestParam("id") ID id);
}
