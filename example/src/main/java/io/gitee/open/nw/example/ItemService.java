/*
 * Item service whose behaviour is all inherited from BaseServiceImpl, using ItemVo twice, Item
 * entities and Long ids.
 */
package io.gitee.open.nw.example;

import io.gitee.open.nw.jpa.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class ItemService extends BaseServiceImpl<ItemVo, ItemVo, Item, Long> {
}
