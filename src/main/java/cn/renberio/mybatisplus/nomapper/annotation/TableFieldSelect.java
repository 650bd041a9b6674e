/*
 * Marks an entity field whose value comes from an SQL expression that TableFieldSelectInterceptor
 * adds to the SELECT list.
 */
package cn.renberio.mybatisplus.nomapper.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能：用于查询动态增加
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TableFieldSelect {
    // The expression is wrapped in parentheses and aliased to the field's underscore name; a blank
    // value is skipped.
    String value();
}
