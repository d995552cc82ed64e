/*
 * Spring Security principal built from a user row, carrying identity, tenant, department,
 * superuser flag and permission strings. Lombok's getters supply the UserDetails methods, such as
 * isEnabled from the boolean field.
 */
package com.payment.platform.core.security;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 当前登录用户（Spring Security 主体）
 */
@Data
@NoArgsConstructor
public class LoginUser implements UserDetails {

    private Long userId;

    private String username;

    private String password;

    private Long tenantId;

    private Long deptId;

    private Boolean isSuperuser;

    /** 数据权限范围（供数据权限拦截器读取） */
    private Integer dataScope;

    /** 是否启用（status == "0"） */
    private boolean enabled;

    /** 权限标识（来自角色菜单） */
    private Set<String> permissions;

    /**
     * Maps each permission string to a SimpleGrantedAuthority. A null set yields an empty
     * immutable set, so callers never receive null.
     */
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        if (permissions == null) {
            return Set.of();
        }
        return permissions.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toSet());
    }
}
