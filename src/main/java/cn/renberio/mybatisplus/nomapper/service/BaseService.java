/*
 * Builds the mapper for the entity named by the subclass's type argument and stores it in
 * baseMapper, either at construction or later, once MapperLoader.init supplies the session
 * template.
 */
package cn.renberio.mybatisplus.nomapper.service;

import cn.renberio.mybatisplus.nomapper.utils.MapperLoader;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.function.Supplier;

/**
 * 通用的BaseService，会注入BaseMapper
 *
 * @param <T> Model 泛型
 */
public abstract class BaseService<T> {


	public BaseService() {
		Type genericSuperclass = this.getClass().getGenericSuperclass();
		// The runtime class must directly extend BaseService with a concrete argument, as in class
		// UserService extends BaseService<User>; otherwise this cast throws ClassCastException.
		Type type = ((ParameterizedType) genericSuperclass).getActualTypeArguments()[0];
		BaseService that = this;
		MapperLoader.asyncAction(new Supplier() {
			@Override
			public Object get() {
				that.baseMapper = MapperLoader.getMapper((Class) type);
				return null;
			}
		});
	}

	protected BaseMapper<T> baseMapper;
}
