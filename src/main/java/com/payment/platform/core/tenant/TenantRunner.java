/*
 * Builds a synthetic LoginUser principal and swaps it into the thread's SecurityContext for the
 * duration of one Supplier or Runnable. runAs delegates to callAs, which puts the prior context
 * back in finally, even when the action throws.
 */
package com.payment.platform.core.tenant;

import com.payment.platform.core.security.LoginUser;

import java.util.Set;
import java.util.function.Supplier;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 在没有登录用户的线程（回调通知、定时任务、API Key 请求）中以指定租户身份执行代码。
 *
 * <p>租户拦截器按当前身份注入 tenant_id：tenantId 为 null 时以平台系统身份（超级管理员）执行，可见所有租户的数据；
 * 否则以该租户身份执行。执行完毕恢复原有身份。</p>
 */
public final class TenantRunner {

    private TenantRunner() {
    }

    /** 构造租户身份的认证主体（tenantId 为 null 表示平台系统身份） */
    public static UsernamePasswordAuthenticationToken authenticationOf(Long tenantId) {
        LoginUser user = new LoginUser();
        user.setUsername(tenantId == null ? "system" : "tenant-" + tenantId);
        user.setTenantId(tenantId);
        // The identity is a superuser only when tenantId is null, so PermissionService.hasAny
        // passes everything for the system identity. A tenant identity has an empty permission set
        // and fails every hasAny check.
        user.setIsSuperuser(tenantId == null);
        user.setEnabled(true);
        user.setPermissions(Set.of());
        // The three-argument constructor marks the token authenticated. Credentials are null, and
        // the authorities come out empty here.
        return new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
    }

    public static <T> T callAs(Long tenantId, Supplier<T> action) {
        SecurityContext previous = SecurityContextHolder.getContext();
        // Creates a new empty context instead of changing the current one, so the previous context
        // object stays unchanged and can be restored as it was.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authenticationOf(tenantId));
        SecurityContextHolder.setContext(context);
        try {
            return action.get();
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }

    public static void runAs(Long tenantId, Runnable action) {
        callAs(tenantId, () -> {
            action.run();
            return null;
        });
    }
}
