/*
 * Repository for Item entities with Long ids. It adds a native query that returns id, name and
 * create_date rows as maps, for conversion to ItemDto.
 */
package io.gitee.open.nw.example;

import io.gitee.open.nw.jpa.BaseRepository;

import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * 原生查询的行以Map返回，由JpaConfig注册的转换器转为 @JpaDto 类
 */
public interface ItemRepository extends BaseRepository<Item, Long> {

    /**
     * The :name parameter is bound rather than concatenated into the SQL.
     */
    @Query(value = "select id, name, create_date from item where name like :name", nativeQuery = true)
    List<Map<String, Object>> findByNameLike(@Param("name") String name);
}
