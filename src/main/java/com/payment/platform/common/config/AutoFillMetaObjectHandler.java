package com.payment.platform.common.config;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import java.time.OffsetDateTime;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.stereotype.Component;

/**
 * MyBatis-Plus 自动填充处理器。
 *
 * <p>自动填充实体类中标注的审计字段：{@code createdTime}、{@code updatedTime}。</p>
 */
@Component
public class AutoFillMetaObjectHandler implements MetaObjectHandler {

    /**
     * Both timestamps on insert share one "now" value, so a newly inserted row starts with
     * createdTime equal to updatedTime. The strict fill leaves a field alone when the entity
     * already carries a value.
     */
    @Override
    public void insertFill(MetaObject metaObject) {
        OffsetDateTime now = OffsetDateTime.now();
        this.strictInsertFill(metaObject, "createdTime", OffsetDateTime.class, now);
        this.strictInsertFill(metaObject, "updatedTime", OffsetDateTime.class, now);
    }

    /**
     * Only updatedTime is refreshed on update, so createdTime keeps its insert value.
     */
    @Override
    public void updateFill(MetaObject metaObject) {
        this.strictUpdateFill(metaObject, "updatedTime", OffsetDateTime.class, OffsetDateTime.now());
    }
}
