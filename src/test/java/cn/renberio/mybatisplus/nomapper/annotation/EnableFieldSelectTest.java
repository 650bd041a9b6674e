/*
 * Boots the example context, where @EnableFieldSelect is present, and checks what it wires: both
 * field interceptors are registered with the MyBatis configuration, exactly one NoMapperComponent
 * bean exists, and MapperLoader holds the SqlSessionTemplate.
 */
package cn.renberio.mybatisplus.nomapper.annotation;

import cn.renberio.mybatisplus.example.ExampleApplication;
import cn.renberio.mybatisplus.nomapper.component.NoMapperComponent;
import cn.renberio.mybatisplus.nomapper.interce.TableFieldChildrenInterceptor;
import cn.renberio.mybatisplus.nomapper.interce.TableFieldSelectInterceptor;
import cn.renberio.mybatisplus.nomapper.utils.MapperLoader;

import java.util.List;

import org.apache.ibatis.plugin.Interceptor;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class)
class EnableFieldSelectTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private SqlSessionTemplate sqlSessionTemplate;

    @Test
    void registersInterceptorsAndHandsTemplateToMapperLoader() {
        // Interceptors are read from the template's own configuration, the one its sessions run
        // with.
        List<Interceptor> interceptors = sqlSessionTemplate.getConfiguration().getInterceptors();
        assertTrue(interceptors.stream().anyMatch(TableFieldSelectInterceptor.class::isInstance));
        assertTrue(interceptors.stream().anyMatch(TableFieldChildrenInterceptor.class::isInstance));
        // Counted by type, so a second registration of the component fails the test.
        assertEquals(1, context.getBeansOfType(NoMapperComponent.class).size());
        // assertSame, not assertEquals: MapperLoader must hold the context's own template
        // instance.
        assertSame(sqlSessionTemplate, MapperLoader.sqlSessionTemplate);
    }
}
