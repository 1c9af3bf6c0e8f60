/*
 * A JPA entity whose accessors come from Lombok @Data. Its Long id is generated by
 * SnowFlakeIdGenerator, registered through Hibernate's GenericGenerator, and its status is
 * persisted through ItemStatus.Converter.
 */
package io.gitee.open.nw.example;

import io.gitee.open.nw.jpa.SnowFlakeIdGenerator;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.util.Date;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

@Data
@Entity
public class Item {
    @Id
    @GeneratedValue(generator = SnowFlakeIdGenerator.STRATEGY)
    @GenericGenerator(name = SnowFlakeIdGenerator.STRATEGY, type = SnowFlakeIdGenerator.class)
    private Long id;
    private String name;
    @Convert(converter = ItemStatus.Converter.class)
    private ItemStatus status;
    private Date createDate;
    private String remark;
}
