/*
 * Page result built from a Spring Data page.
 */
package io.gitee.open.nw.common.base;

import java.util.List;
import java.util.function.Function;

import lombok.Data;

import org.springframework.data.domain.Page;

/**
 * 分页结果
 */
@Data
public class PageVo<V> {
    /**
     * 当前页数据
     */
    private List<V> records;
    /**
     * 总条数
     */
    private long total;
    /**
     * 页码，从0开始
     */
    private int pageNum;
    /**
     * 每页条数
     */
    private int pageSize;

    /**
     * Converts the whole page content list in one converter call and copies total, number and
     * size; pageNum keeps Spring Data's zero-based page number, so the first page is 0.
     */
    public static <E, V> PageVo<V> buildFrom(Page<E> page, Function<List<E>, List<V>> converter) {
        PageVo<V> pageVo = new PageVo<>();
        pageVo.setRecords(converter.apply(page.getContent()));
        pageVo.setTotal(page.getTotalElements());
        pageVo.setPageNum(page.getNumber());
        pageVo.setPageSize(page.getSize());
        return pageVo;
    }
}
