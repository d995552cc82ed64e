/*
 * Builds the single MyBatis-Plus interceptor chain from the injected tenant interceptor,
 * PostgreSQL pagination and optimistic locking. Inner interceptors are applied in the order they
 * are added, so tenant conditions are already on a query when pagination builds its count and
 * limit SQL.
 */
package com.payment.platform.common.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.payment.platform.core.tenant.TenantInnerInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis-Plus 配置。
 *
 * <p>配置拦截器链（MybatisPlusInterceptor）：</p>
 * <ul>
 *   <li>{@link TenantInnerInterceptor} — 多租户行级隔离</li>
 *   <li>{@link PaginationInnerInterceptor} — PostgreSQL 分页</li>
 *   <li>{@link OptimisticLockerInnerInterceptor} — 乐观锁</li>
 * </ul>
 */
@Configuration
public class MyBatisPlusConfig {

    /**
     * The parameter is resolved from the Spring context, so a TenantInnerInterceptor bean must
     * exist or startup fails.
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor(TenantInnerInterceptor tenantInterceptor) {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // 多租户行级隔离（在分页之前注册）
        interceptor.addInnerInterceptor(tenantInterceptor);
        // 分页插件
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.POSTGRE_SQL));
        // 乐观锁插件
        interceptor.addInnerInterceptor(new OptimisticLockerInnerInterceptor());
        // Returning the chain as a bean is what makes MyBatis-Plus apply all three plugins to
        // every mapped statement.
        return interceptor;
    }
}
