/*
 * Hands the MyBatis-Plus tenant-line plugin a handler that adds a tenant_id condition to SQL on
 * every table outside a fixed set of shared tables. The tenant is read from the LoginUser
 * principal in the Spring Security context on each call, and falls back to 0 when there is no
 * login or no tenant id. A superuser principal turns filtering off for every table. The handler is
 * created once in the constructor and passed to the parent interceptor, which consults it while
 * rewriting statements.
 */
package com.payment.platform.core.tenant;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.payment.platform.core.security.LoginUser;

import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 多租户SQL拦截器
 *
 * <p>自动为SQL拼接 tenant_id 条件，实现租户数据隔离。</p>
 *
 * <p>拦截规则：</p>
 * <ol>
 *   <li>当前登录用户为超级管理员，跳过过滤</li>
 *   <li>未登录或无租户ID时，注入默认值 0</li>
 *   <li>已在忽略表列表中的表，不注入 tenant_id</li>
 * </ol>
 *
 * <p>实现方式：继承 {@link TenantLineInnerInterceptor}，向父类传入自定义的 {@link TenantLineHandler}。</p>
 */
@Component
public class TenantInnerInterceptor extends TenantLineInnerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(TenantInnerInterceptor.class);

    /**
     * 不需要注入 tenant_id 的表列表
     * <p>这些表不受租户限制，所有租户共享</p>
     */
    private static final Set<String> IGNORE_TABLES = Set.of(
            // 系统管理表 (全平台共享)
            "sys_tenant",
            "sys_user",
            "sys_role",
            "sys_menu",
            "sys_dept",
            "sys_position",
            "sys_dict_type",
            "sys_dict_data",
            "sys_param",
            "sys_notice",
            "sys_log",
            // 关联表
            "sys_role_menus",
            "sys_user_roles",
            "sys_user_positions",
            "sys_user_social",
            // 平台配置表 (全平台共享)
            "pay_service_provider",
            "sys_invitation_code"
    );

    /**
     * The handler keeps no state of its own; each call reads the current security context, so the
     * result follows whichever authentication is set on the thread at that moment.
     */
    public TenantInnerInterceptor() {
        super(new TenantLineHandler() {
            /**
             * 获取租户ID
             * <p>从 Spring Security 上下文中获取当前登录用户的 tenant_id</p>
             *
             * @return 当前用户的租户ID Expression
             */
            @Override
            public Expression getTenantId() {
                // Example: a LoginUser with tenant 42 yields LongValue 42, so the condition
                // becomes tenant_id = 42; a non-LoginUser principal falls through to 0.
                Authentication auth = SecurityContextHolder.getContext().getAuthentication();
                if (auth != null && auth.getPrincipal() instanceof LoginUser user) {
                    if (user.getTenantId() != null) {
                        return new LongValue(user.getTenantId());
                    }
                }
                // 未登录或无租户ID，返回默认值 0
                return new LongValue(0L);
            }

            /**
             * 获取租户字段名
             *
             * @return tenant_id
             */
            @Override
            public String getTenantIdColumn() {
                // The parent interceptor adds its condition against this column name on every
                // table that ignoreTable does not exclude.
                return "tenant_id";
            }

            /**
             * 判断是否忽略指定表
             * <p>以下情况跳过 tenant_id 注入：</p>
             * <ul>
             *   <li>当前用户为超级管理员</li>
             *   <li>忽略表列表中的表</li>
             * </ul>
             *
             * @param tableName 表名（可能带模式前缀）
             * @return true 表示忽略，不注入 tenant_id
             */
            @Override
            public boolean ignoreTable(String tableName) {
                // 超级管理员跳过所有租户过滤
                Authentication authUser = SecurityContextHolder.getContext().getAuthentication();
                // isSuperuser is a Boolean, so a null value counts as not a superuser.
                if (authUser != null && authUser.getPrincipal() instanceof LoginUser lu) {
                    if (lu.getIsSuperuser() != null && lu.getIsSuperuser()) {
                        return true;
                    }
                }

                // 去除表名中的模式前缀和空格（如 "public.sys_user" -> "sys_user"）
                String cleaned = StrUtil.cleanBlank(tableName);
                // cleanBlank removes all whitespace, and only the part after the last dot is kept,
                // so "db.public.pay_order" becomes "pay_order"; the set lookup after that is exact
                // and case-sensitive.
                if (cleaned != null && cleaned.contains(".")) {
                    cleaned = cleaned.substring(cleaned.lastIndexOf('.') + 1);
                }

                // 在忽略表列表中的表，不注入 tenant_id
                return IGNORE_TABLES.contains(cleaned);
            }
        });
    }
}
