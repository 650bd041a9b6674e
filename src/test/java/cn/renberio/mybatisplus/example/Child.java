/*
 * Plain entity; Parent's children field collects the rows whose parentId equals Parent.id.
 */
package cn.renberio.mybatisplus.example;

/**
 * 示例：子表，每个 Parent 有多条
 */
public class Child {
    public Long id;

    public Long parentId;

    public String name;
}
