package cn.renberio.mybatisplus.nomapper.annotation;

import cn.renberio.mybatisplus.nomapper.config.TableSelectConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 功能：开启字段查询
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(TableSelectConfiguration.class)
public @interface EnableFieldSelect {
}
