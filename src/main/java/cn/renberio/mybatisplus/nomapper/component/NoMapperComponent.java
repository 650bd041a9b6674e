/*
 * Spring component that, once it is handed the application context, takes the SqlSessionTemplate
 * bean from it and passes it to MapperLoader.init.
 */
package cn.renberio.mybatisplus.nomapper.component;

import cn.renberio.mybatisplus.nomapper.utils.MapperLoader;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class NoMapperComponent implements ApplicationContextAware {

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // getBean by type fails when the context has no SqlSessionTemplate bean, or has more than
        // one.
        MapperLoader.init(applicationContext.getBean(SqlSessionTemplate.class));
    }

}
