/*
 * Shared Spring Data repository type that combines CRUD, paging and Specification queries;
 * @NoRepositoryBean keeps Spring from creating an instance of it.
 */
package io.gitee.open.nw.jpa;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseRepository<E, ID> extends JpaRepository<E, ID>, JpaSpecificationExecutor<E> {
}
