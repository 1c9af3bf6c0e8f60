/*
 * Item status enum carrying an Integer value and a display name. Its nested Converter, extending
 * EnumConverter, is the converter Item's status field uses for persistence.
 */
package io.gitee.open.nw.example;

import io.gitee.open.nw.common.base.BaseEnum;
import io.gitee.open.nw.jpa.EnumConverter;

public enum ItemStatus implements BaseEnum<Integer> {
    /**
     * The values 1 and 2 are what gets stored, so renumbering would change the meaning of existing
     * rows.
     */
    ON(1, "上架"),
    OFF(2, "下架");

    private final Integer value;
    private final String name;

    ItemStatus(Integer value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * 以 value 存库
     */
    public static class Converter extends EnumConverter<ItemStatus, Integer> {
    }
}
