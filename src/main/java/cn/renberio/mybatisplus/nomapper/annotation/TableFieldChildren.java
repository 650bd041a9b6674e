package cn.renberio.mybatisplus.nomapper.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能:用于自定义子字段,子字段通过sql语句查询过来
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TableFieldChildren  {
    /**
     * 传入的sql : where中的内容
     */
    String sql();

    /**
     * 查询的记录集合class
     */
    Class clazz();

    /**
     * 父子关系
     */
    TableFieldChildrenMap[] keys();
}
