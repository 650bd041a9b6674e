/*
 * Configuration pulled in by @EnableFieldSelect: it component-scans the given package pattern and
 * declares both interceptors as beans. Each interceptor stays idle until its static open() is
 * called on the current thread.
 */
package cn.renberio.mybatisplus.nomapper.config;

import cn.renberio.mybatisplus.nomapper.interce.TableFieldChildrenInterceptor;
import cn.renberio.mybatisplus.nomapper.interce.TableFieldSelectInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 功能说明：配置加载方式
 */
@Configuration
@ComponentScan({"cn.renberio.mybatisplus.nomapper*..*"})
public class TableSelectConfiguration {

    /**
     * 拦截器注入
     */
    @Bean
    public TableFieldChildrenInterceptor tableFieldChildrenInterceptor(){
        // Acts only on the first result set handled after TableFieldChildrenInterceptor.open() on
        // the same thread.
        return new TableFieldChildrenInterceptor();
    }

    /**
     * 拦截器注入
     */
    @Bean
    public TableFieldSelectInterceptor tableFieldSelectInterceptor(){
        // Acts only on the first statement prepared after TableFieldSelectInterceptor.open() on
        // the same thread.
        return new TableFieldSelectInterceptor();
    }
}
