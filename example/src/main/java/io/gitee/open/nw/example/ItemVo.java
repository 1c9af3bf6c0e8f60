/*
 * Item fields exchanged with clients; only the remark is marked for per-field SM4 encryption
 * during JSON output.
 */
package io.gitee.open.nw.example;

import io.gitee.open.nw.common.anotation.JsonSm4Filed;

import java.util.Date;

import lombok.Data;

@Data
public class ItemVo {
    private Long id;
    private String name;
    private ItemStatus status;
    private Date createDate;
    /**
     * 登录用户看到的是以其SM4密钥加密的内容
     */
    @JsonSm4Filed
    private String remark;
}
