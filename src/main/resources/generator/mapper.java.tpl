package ${package}.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import ${package}.entity.${ClassName}Entity;

import org.apache.ibatis.annotations.Mapper;

/**
 * ${functionName} Mapper
 * <p>CRUD 由 MyBatis Plus 的 {@link BaseMapper} 提供，无需手写 SQL。</p>
 */
@Mapper
public interface ${ClassName}Mapper extends BaseMapper<${ClassName}Entity> {
}
