/*
 * Plain entity whose queries go through the declared TagMapper.
 */
package cn.renberio.mybatisplus.example;

/**
 * 示例：有手写 Mapper（TagMapper）的实体
 */
public class Tag {
    public Long id;

    public String name;
}
