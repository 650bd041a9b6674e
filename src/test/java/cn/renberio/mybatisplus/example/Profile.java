/*
 * Plain entity that Parent.profile loads by matching parentId to Parent.id.
 */
package cn.renberio.mybatisplus.example;

/**
 * 示例：子表，每个 Parent 至多一条
 */
public class Profile {
    public Long id;

    public Long parentId;

    public String note;
}
