/*
 * Builds LoginUser principals from user rows, either by username for Spring Security's login flow
 * or by id through loadUserByUserId. Both lookups share toLoginUser, which copies identity fields,
 * derives the enabled flag from status, and loads permission strings with a second query per user.
 */
package com.payment.platform.core.security;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.module.system.menu.mapper.MenuMapper;
import com.payment.platform.module.system.user.entity.UserEntity;
import com.payment.platform.module.system.user.mapper.UserMapper;

import java.util.HashSet;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * 加载登录用户及其权限标识
 */
@Service
@RequiredArgsConstructor
public class UserDetailsServiceImpl implements UserDetailsService {

    private final UserMapper userMapper;

    private final MenuMapper menuMapper;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // selectOne expects at most one row per username, and MyBatis-Plus throws when several
        // rows match.
        UserEntity user = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                .eq(UserEntity::getUsername, username));
        if (user == null) {
            throw new UsernameNotFoundException("用户不存在: " + username);
        }
        return toLoginUser(user);
    }

    /**
     * 按用户ID加载，用户不存在时返回 null
     */
    public UserDetails loadUserByUserId(Long userId) {
        UserEntity user = userMapper.selectById(userId);
        // Returns null instead of throwing, unlike loadUserByUsername, so callers must check the
        // result.
        return user == null ? null : toLoginUser(user);
    }

    private LoginUser toLoginUser(UserEntity user) {
        LoginUser loginUser = new LoginUser();
        loginUser.setUserId(user.getId());
        loginUser.setUsername(user.getUsername());
        loginUser.setPassword(user.getPassword());
        loginUser.setTenantId(user.getTenantId());
        loginUser.setDeptId(user.getDeptId());
        loginUser.setIsSuperuser(user.getIsSuperuser());
        // Only status "1" disables the account; any other value, including null or "0", leaves it
        // enabled.
        loginUser.setEnabled(!"1".equals(user.getStatus()));
        // Permission strings come from the user's role menus through MenuMapper, and duplicates
        // collapse in the HashSet. Superusers get their menu permissions too, although
        // PermissionService passes them regardless.
        loginUser.setPermissions(new HashSet<>(menuMapper.selectPermissionsByUserId(user.getId())));
        return loginUser;
    }
}
