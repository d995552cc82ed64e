package com.payment.platform.module.portal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.portal.entity.ApplicationEntity;

import org.apache.ibatis.annotations.Mapper;

/** 应用 Mapper */
@Mapper
public interface ApplicationMapper extends BaseMapper<ApplicationEntity> {}
