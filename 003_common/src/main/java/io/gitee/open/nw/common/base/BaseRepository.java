package io.gitee.open.nw.common.base;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * 基类仓库
 *
 * @param <E>   绑定数据库实体
 * @param <ID>  绑定主键
 */
@NoRepositoryBean
public interface BaseRepository<E, ID> extends JpaRepository<E, ID>,JpaSpecificationExecutor<E> {
}
