/*
 * Manages invitation codes: superusers create, page through and delete them, while other callers
 * check and consume a code. The administrative methods first call requireSuperuser, which reads
 * the caller from the Spring Security context. validate, claimCode and validateAndUse skip that
 * check and take the user id as an argument. Consumption relies on the mapper's conditional
 * UPDATE, so a code moves from status '0' to '1' at most once, and used codes can no longer be
 * deleted.
 */
package com.payment.platform.module.system.invite.service;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.core.security.LoginUser;
import com.payment.platform.module.system.invite.dto.InvitationCodeVO;
import com.payment.platform.module.system.invite.entity.InvitationCodeEntity;
import com.payment.platform.module.system.invite.mapper.InvitationCodeMapper;
import com.payment.platform.module.system.user.entity.UserEntity;
import com.payment.platform.module.system.user.mapper.UserMapper;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 邀请码服务
 */
@Service
@RequiredArgsConstructor
public class InvitationCodeService {

    private final InvitationCodeMapper invitationCodeMapper;
    private final UserMapper userMapper;

    /**
     * Returns the authenticated LoginUser, or null when there is no authentication or its
     * principal is some other type.
     */
    private LoginUser currentUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return (auth != null && auth.getPrincipal() instanceof LoginUser lu) ? lu : null;
    }

    private void requireSuperuser() {
        LoginUser user = currentUser();
        // A null isSuperuser flag counts as false, so only an explicit true passes.
        if (user == null || user.getIsSuperuser() == null || !user.getIsSuperuser()) {
            throw new BusinessException(403, "仅超级管理员可操作");
        }
    }

    private String generateCode() {
        // Strips the hyphens from a random UUID and keeps the first 12 characters, giving 12
        // lowercase hex digits taken from the UUID's random bits.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    @Transactional
    public List<String> generate(int count, String description) {
        requireSuperuser();
        LoginUser user = currentUser();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String code;
            int retries = 0;
            do {
                code = generateCode();
                retries++;
                // Each pass draws a candidate and then checks the table for it. The eleventh draw
                // throws before its lookup, so at most ten candidates are tried per code. Because
                // the method is transactional and the exception is unchecked, codes inserted
                // earlier in the same call are rolled back too.
                if (retries > 10) throw new BusinessException(500, "邀请码生成失败，请重试");
            } while (invitationCodeMapper.selectByCode(code) != null);

            InvitationCodeEntity entity = new InvitationCodeEntity();
            entity.setCode(code);
            entity.setStatus("0");
            entity.setCreatedBy(user.getUserId());
            entity.setDescription(description);
            invitationCodeMapper.insert(entity);
            codes.add(code);
        }
        return codes;
    }

    public PageResult<InvitationCodeVO> list(int pageNo, int pageSize, String code, String status) {
        requireSuperuser();
        LambdaQueryWrapper<InvitationCodeEntity> w = new LambdaQueryWrapper<>();
        // The code filter matches by substring (SQL LIKE) and the status filter by exact value.
        // Blank filters are dropped, and the newest ids come first.
        if (StrUtil.isNotBlank(code)) w.like(InvitationCodeEntity::getCode, code);
        if (StrUtil.isNotBlank(status)) w.eq(InvitationCodeEntity::getStatus, status);
        w.orderByDesc(InvitationCodeEntity::getId);

        Page<InvitationCodeEntity> page = new Page<>(pageNo, pageSize);
        Page<InvitationCodeEntity> result = invitationCodeMapper.selectPage(page, w);

        List<InvitationCodeVO> vos = result.getRecords().stream().map(e -> {
            InvitationCodeVO vo = new InvitationCodeVO();
            vo.setId(e.getId());
            vo.setCode(e.getCode());
            vo.setStatus(e.getStatus());
            vo.setDescription(e.getDescription());
            vo.setCreatedTime(e.getCreatedTime());
            vo.setUsedTime(e.getUsedTime());
            // Creator and user ids are resolved to usernames with one user lookup each per row, so
            // a page of 10 can cost up to 20 extra queries. A user that no longer exists yields a
            // null name.
            if (e.getCreatedBy() != null) {
                UserEntity u = userMapper.selectById(e.getCreatedBy());
                vo.setCreatedBy(u != null ? u.getUsername() : null);
            }
            if (e.getUsedBy() != null) {
                UserEntity u = userMapper.selectById(e.getUsedBy());
                vo.setUsedBy(u != null ? u.getUsername() : null);
            }
            return vo;
        }).collect(Collectors.toList());

        return PageResult.of(pageNo, pageSize, result.getTotal(), vos);
    }

    @Transactional
    public void delete(List<Long> ids) {
        requireSuperuser();
        if (ids.isEmpty()) throw new BusinessException(400, "删除对象不能为空");
        // All ids are checked before anything is deleted, so one missing or used code aborts the
        // whole batch and removes no rows.
        for (Long id : ids) {
            InvitationCodeEntity entity = invitationCodeMapper.selectById(id);
            if (entity == null) throw new BusinessException(404, "邀请码不存在");
            if ("1".equals(entity.getStatus())) {
                throw new BusinessException(400, "邀请码 " + entity.getCode() + " 已使用，不能删除");
            }
        }
        invitationCodeMapper.deleteBatchIds(ids);
    }

    /**
     * 只读校验邀请码（不标记已使用），真正占用由 {@link #claimCode} 完成
     */
    public void validate(String code) {
        InvitationCodeEntity entity = invitationCodeMapper.selectByCode(code);
        if (entity == null) throw new BusinessException(400, "邀请码无效");
        if ("1".equals(entity.getStatus())) throw new BusinessException(400, "邀请码已被使用");
    }

    /**
     * 原子抢占邀请码（无状态前置检查）：仅当邀请码仍为未使用时将其标记为已使用，
     * 返回是否抢占成功。
     */
    public boolean claimCode(String code, Long userId) {
        return invitationCodeMapper.claimCode(code, userId, OffsetDateTime.now()) > 0;
    }

    /**
     * 校验并标记邀请码为已使用。
     * <p>
     * 使用条件 UPDATE（{@code WHERE status='0'}）原子抢占，保证在并发下
     * 只有一次能命中，避免「先读后写」的并发问题。
     */
    @Transactional
    public void validateAndUse(String code, Long userId) {
        InvitationCodeEntity entity = invitationCodeMapper.selectByCode(code);
        if (entity == null) throw new BusinessException(400, "邀请码无效");
        // The lookup above only separates an unknown code from a taken one. The UPDATE matches
        // only while status is still '0', so when two requests race for the same code, one gets 1
        // row and the other gets 0 and is told the code is used.
        int rows = invitationCodeMapper.claimCode(code, userId, OffsetDateTime.now());
        if (rows == 0) throw new BusinessException(400, "邀请码已被使用");
    }
}
