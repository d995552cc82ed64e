/*
 * Fills MyBatis-Plus audit columns on insert and update. insertFill gives createdTime and
 * updatedTime one shared timestamp and gives createdId and updatedId the current user, while
 * updateFill refreshes only the update pair. Both methods get the user from the Spring Security
 * context through currentUserId, which returns null when no LoginUser principal is present.
 */
package com.payment.platform.common.config;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.payment.platform.core.security.LoginUser;

import java.time.OffsetDateTime;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * MyBatis-Plus 自动填充处理器。
 *
 * <p>自动填充实体类中标注的审计字段：{@code createdTime}、{@code updatedTime}，以及当前登录用户的
 * {@code createdId}、{@code updatedId}。</p>
 */
@Component
public class AutoFillMetaObjectHandler implements MetaObjectHandler {

    @Override
    public void insertFill(MetaObject metaObject) {
        // One instant is reused so that createdTime and updatedTime are exactly equal on a new
        // row.
        OffsetDateTime now = OffsetDateTime.now();
        this.strictInsertFill(metaObject, "createdTime", OffsetDateTime.class, now);
        this.strictInsertFill(metaObject, "updatedTime", OffsetDateTime.class, now);
        Long userId = currentUserId();
        this.strictInsertFill(metaObject, "createdId", Long.class, userId);
        this.strictInsertFill(metaObject, "updatedId", Long.class, userId);
    }

    /**
     * Only updatedTime and updatedId are refreshed on update, so createdTime and createdId keep
     * their insert values.
     */
    @Override
    public void updateFill(MetaObject metaObject) {
        // 先查后改的实体已带旧值，strict 填充不会覆盖它，故直接设值
        this.setFieldValByName("updatedTime", OffsetDateTime.now(), metaObject);
        Long userId = currentUserId();
        // hasSetter skips entities that have no updatedId property. An anonymous update leaves the
        // stored updatedId as it was.
        if (userId != null && metaObject.hasSetter("updatedId")) {
            this.setFieldValByName("updatedId", userId, metaObject);
        }
    }

    /** 当前登录用户ID，未登录时为 null（不填充） */
    private Long currentUserId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // The pattern match binds the principal only when it is a LoginUser. Any other principal,
        // such as the anonymous-user string Spring Security uses, gives null.
        return auth != null && auth.getPrincipal() instanceof LoginUser user ? user.getUserId() : null;
    }
}
