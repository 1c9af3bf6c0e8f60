/*
 * REST controller under /item that inherits CRUD endpoints from BaseController, typed to ItemVo
 * with Long ids, and adds two reads. cached/{id} delegates to the service's cached key lookup.
 * search runs the native name query and converts each Map row to ItemDto through Spring's shared
 * conversion service.
 */
package io.gitee.open.nw.example;

import io.gitee.open.nw.web.base.BaseController;

import jakarta.annotation.Resource;

import java.util.List;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通用CRUD：GET page、GET、POST、GET {id}、PUT、DELETE
 */
@RestController
@RequestMapping("/item")
public class ItemController extends BaseController<ItemVo, Long> {

    @Resource
    private ItemService itemService;

    @Resource
    private ItemRepository itemRepository;

    @GetMapping("cached/{id}")
    public ItemVo cached(@PathVariable("id") Long id) {
        return itemService.queryByKeyWithCache(id);
    }

    @GetMapping("search")
    public List<ItemDto> search(@RequestParam("name") String name) {
        ConversionService conversionService = DefaultConversionService.getSharedInstance();
        // This works only if a Map-to-ItemDto converter has been added to the shared
        // DefaultConversionService; without one, convert fails.
        return itemRepository.findByNameLike(name).stream().map(row -> conversionService.convert(row, ItemDto.class)).toList();
    }
}
