/*
 * Row type for the native item search, marked @JpaDto, with Lombok accessors.
 */
package io.gitee.open.nw.example;

import io.gitee.open.nw.jpa.JpaDto;

import java.util.Date;

import lombok.Data;

/**
 * 原生查询的结果行
 */
@Data
@JpaDto
public class ItemDto {
    private Long id;
    private String name;
    private Date createDate;
}
