/*
 * MyBatis-Plus mapper for Tag; both BaseService and BaseMapperService hand out this mapper for
 * Tag.
 */
package cn.renberio.mybatisplus.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TagMapper extends BaseMapper<Tag> {
}
