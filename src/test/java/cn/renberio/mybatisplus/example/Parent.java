/*
 * Entity with three extra fields that are filled on queries opened by SelectUtils: childCount from
 * a correlated count query, children as the Child rows whose parentId equals id, and profile as
 * the matching Profile. exist = false keeps these fields out of MyBatis-Plus's column mapping.
 */
package cn.renberio.mybatisplus.example;

import cn.renberio.mybatisplus.nomapper.annotation.TableFieldChildren;
import cn.renberio.mybatisplus.nomapper.annotation.TableFieldChildrenMap;
import cn.renberio.mybatisplus.nomapper.annotation.TableFieldSelect;

import com.baomidou.mybatisplus.annotation.TableField;

import java.util.List;

/**
 * 示例：主表，没有手写的 Mapper
 */
public class Parent {
    public Long id;

    public String name;

    @TableField(exist = false)
    @TableFieldSelect("select count(*) from child where child.parent_id = parent.id")
    public Long childCount;

    @TableField(exist = false)
    @TableFieldChildren(sql = "1 = 1", clazz = Child.class,
            keys = @TableFieldChildrenMap(parentField = "id", childField = "parentId"))
    public List<Child> children;

    @TableField(exist = false)
    @TableFieldChildren(sql = "1 = 1", clazz = Profile.class,
            keys = @TableFieldChildrenMap(parentField = "id", childField = "parentId"))
    public Profile profile;
}
