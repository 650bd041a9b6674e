package cn.renberio.mybatisplus.nomapper.service;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 自动注入Mapper的Service
 *
 * @param <M> Mapper 泛型
 * @param <T> Model 泛型
 */
public abstract class BaseMapperService<M extends BaseMapper<T>, T> {

    /**
     * Spring fills this with the mapper bean whose type matches M.
     */
    @Autowired
    protected M baseMapper;

}
