package cn.renberio.mybatisplus.nomapper.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能：对应键值
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TableFieldChildrenMap {

    /**
     * 主表的字段
     */
    String parentField();


    /**
     * 子表的字段
     */
    String childField();
}
