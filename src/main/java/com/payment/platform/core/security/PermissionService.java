/*
 * Checks the current thread's principal against required permission strings for @PreAuthorize
 * expressions. It returns false when there is no authentication or the principal is not a
 * LoginUser.
 */
package com.payment.platform.core.security;

import java.util.Arrays;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 权限校验，供 {@code @PreAuthorize("@perm.hasAny(...)")} 使用
 *
 * <p>超级管理员直接通过；其他用户需通过角色菜单拥有任一权限标识。</p>
 */
@Component("perm")
public class PermissionService {

    public boolean hasAny(String... permissions) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !(auth.getPrincipal() instanceof LoginUser user)) {
            return false;
        }
        if (Boolean.TRUE.equals(user.getIsSuperuser())) {
            return true;
        }
        // A null permission set denies access. hasAny("a:add","a:edit") passes for a user holding
        // {"a:edit"}, and with no arguments it never passes.
        return user.getPermissions() != null
                && Arrays.stream(permissions).anyMatch(user.getPermissions()::contains);
    }
}
