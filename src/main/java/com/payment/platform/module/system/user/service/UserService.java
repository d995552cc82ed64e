/*
 * Manages user accounts end to end: admin paging, detail, create, update, delete, status and
 * password reset, plus self-service registration, forgotten-password reset, profile edits and
 * avatar upload, and Excel export, template and import. Every method works through the injected
 * mappers and services; the class holds no mutable state of its own, only the fixed avatar
 * extension set. Writes that touch several tables run in one transaction, so a BusinessException
 * thrown after an insert or update rolls the earlier writes back. For the logged-in user,
 * toUserInfoVO first gathers roles, positions, department, tenant and creator/updater. Permission
 * strings and a menu tree are then added: the menus are filtered, linked into a tree, and
 * external-link menus are rewritten last.
 */
package com.payment.platform.module.system.user.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.utils.ExcelUtil;
import com.payment.platform.core.security.LoginUser;
import com.payment.platform.module.system.auth.service.SmsCodeService;
import com.payment.platform.module.system.dept.entity.DeptEntity;
import com.payment.platform.module.system.dept.mapper.DeptMapper;
import com.payment.platform.module.system.invite.service.InvitationCodeService;
import com.payment.platform.module.system.menu.entity.MenuEntity;
import com.payment.platform.module.system.menu.mapper.MenuMapper;
import com.payment.platform.module.system.position.entity.PositionEntity;
import com.payment.platform.module.system.position.mapper.PositionMapper;
import com.payment.platform.module.system.role.entity.RoleEntity;
import com.payment.platform.module.system.role.mapper.RoleMapper;
import com.payment.platform.module.system.tenant.entity.TenantEntity;
import com.payment.platform.module.system.tenant.mapper.TenantMapper;
import com.payment.platform.module.system.tenant.tools.TenantConstants;
import com.payment.platform.module.system.user.dto.UserCreateDTO;
import com.payment.platform.module.system.user.dto.UserInfoVO;
import com.payment.platform.module.system.user.dto.UserUpdateDTO;
import com.payment.platform.module.system.user.dto.UserVO;
import com.payment.platform.module.system.user.entity.UserEntity;
import com.payment.platform.module.system.user.mapper.UserMapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 用户服务
 */
@Service
@RequiredArgsConstructor
public class UserService {

    /**
     * Reads and writes user rows, and also the user-role and user-position link rows that create,
     * update, delete, register and import maintain.
     */
    private final UserMapper userMapper;
    /**
     * Supplies permission strings and per-user menu ids, and the menu rows that are turned into
     * the navigation tree.
     */
    private final MenuMapper menuMapper;
    private final TenantMapper tenantMapper;
    private final RoleMapper roleMapper;
    private final DeptMapper deptMapper;
    private final PositionMapper positionMapper;
    /**
     * Hashes each raw password before it is stored, and checks a raw password against a stored
     * hash in changePassword.
     */
    private final PasswordEncoder passwordEncoder;
    private final InvitationCodeService invitationCodeService;
    /**
     * Used only by forgetPassword, which checks a code under the "login" scene against the
     * account's stored mobile number.
     */
    private final SmsCodeService smsCodeService;

    /** 头像允许的图片扩展名（白名单） */
    private static final Set<String> AVATAR_EXTENSIONS = Set.of(
            ".gif", ".jpg", ".jpeg", ".png", ".webp", ".bmp");

    // ==================== 获取当前用户信息 ====================

    /**
     * 获取当前登录用户信息（含菜单权限树、部门、岗位）
     */
    public UserInfoVO getCurrentUserInfo(LoginUser loginUser) {
        // Rejects a missing login or user id with 401 before any query runs.
        if (loginUser == null || loginUser.getUserId() == null) {
            throw new BusinessException(401, "未登录");
        }
        UserEntity user = userMapper.selectById(loginUser.getUserId());
        if (user == null) throw new BusinessException(404, "用户不存在");
        // toUserInfoVO fills roles, positions, department, tenant and creator/updater; permissions
        // and menus are added here because only the current-user view needs them.
        UserInfoVO vo = toUserInfoVO(user);
        vo.setPermissions(menuMapper.selectPermissionsByUserId(user.getId()));
        List<UserInfoVO.MenuNode> menus;
        // The superuser flag comes from the login principal, not the database row, and a null flag
        // counts as false. Superusers get every enabled menu; everyone else gets only menus
        // reached through their roles.
        if (loginUser.getIsSuperuser() != null && loginUser.getIsSuperuser()) {
            menus = getAllMenusTree();
        } else {
            menus = getUserRoleMenusTree(user.getId());
        }
        vo.setMenus(menus);
        return vo;
    }

    // ==================== 用户列表 ====================

    public PageResult<UserVO> getUserPage(int pageNo, int pageSize,
                                          String username, String name, String mobile,
                                          String email, String status, Long deptId,
                                          Long createdId, Long updatedId, String createdTime) {
        // A filter is added only when its argument is non-blank or non-null. Text fields match by
        // substring (LIKE); status, department, creator and updater must match exactly.
        LambdaQueryWrapper<UserEntity> w = new LambdaQueryWrapper<>();
        if (StrUtil.isNotBlank(username)) w.like(UserEntity::getUsername, username);
        if (StrUtil.isNotBlank(name)) w.like(UserEntity::getName, name);
        if (StrUtil.isNotBlank(mobile)) w.like(UserEntity::getMobile, mobile);
        if (StrUtil.isNotBlank(email)) w.like(UserEntity::getEmail, email);
        if (StrUtil.isNotBlank(status)) w.eq(UserEntity::getStatus, status);
        if (deptId != null) w.eq(UserEntity::getDeptId, deptId);
        if (createdId != null) w.eq(UserEntity::getCreatedId, createdId);
        if (updatedId != null) w.eq(UserEntity::getUpdatedId, updatedId);
        // 创建时间区间："开始,结束"
        List<String> times = StrUtil.split(createdTime, ',', true, true);
        // The value is split on commas, with trimming and empty parts dropped. Only exactly two
        // parts set a range, and SQL BETWEEN includes both ends; one part or three parts leave
        // creation time unfiltered.
        if (times.size() == 2) {
            w.between(UserEntity::getCreatedTime, DateUtil.parse(times.get(0)), DateUtil.parse(times.get(1)));
        }
        // Ordering by id keeps page boundaries stable between requests.
        w.orderByAsc(UserEntity::getId);

        Page<UserEntity> page = new Page<>(pageNo, pageSize);
        // The total comes from the paged query; each record is mapped with toVO, so no related
        // data is loaded for list rows.
        Page<UserEntity> result = userMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(this::toVO).collect(Collectors.toList()));
    }

    // ==================== 用户详情 ====================

    public UserInfoVO getUserDetail(Long id) {
        // Uses the same enrichment as the current-user view, but without permissions or menus.
        UserEntity user = userMapper.selectById(id);
        if (user == null) throw new BusinessException(404, "用户不存在");
        return toUserInfoVO(user);
    }

    // ==================== 创建用户 ====================

    @Transactional
    public UserVO createUser(UserCreateDTO data) {
        // 检查用户名
        String username = data.getUsername();
        // Validation runs before any write: blank username, a superuser request, a duplicate
        // username, then an unknown department.
        if (StrUtil.isBlank(username)) throw new BusinessException(400, "用户名不能为空");

        // 检查超级管理员
        Boolean isSuperuser = data.getIsSuperuser() != null && data.getIsSuperuser();
        // The DTO flag is refused outright, so this path never creates a superuser.
        if (isSuperuser) throw new BusinessException(400, "不允许创建超级管理员");

        // 检查用户名是否重复
        if (userMapper.exists(new LambdaQueryWrapper<UserEntity>()
                .eq(UserEntity::getUsername, username))) {
            throw new BusinessException(400, "已存在相同用户名称的账号");
        }

        // 检查部门
        if (data.getDeptId() != null) {
            // A null deptId skips the check; a non-null one only has to exist.
            DeptEntity dept = deptMapper.selectById(data.getDeptId());
            if (dept == null) throw new BusinessException(400, "部门不存在");
        }

        UserEntity entity = new UserEntity();
        // Each user gets a random UUID alongside its database id.
        entity.setUuid(java.util.UUID.randomUUID().toString());
        BeanUtil.copyProperties(data, entity);
        // copyProperties has also copied the raw DTO password onto the entity; this replaces it
        // with its hash whenever a non-blank password was given.
        if (StrUtil.isNotBlank(data.getPassword())) {
            entity.setPassword(passwordEncoder.encode(data.getPassword()));
        }
        // The link inserts below depend on insert having filled entity.getId().
        userMapper.insert(entity);

        // 插入角色关联
        if (data.getRoleIds() != null && !data.getRoleIds().isEmpty()) {
            // Clearing first makes the stored links match the given role list exactly. Role ids
            // are not looked up here, unlike in updateUser.
            userMapper.deleteUserRolesByUserIds(List.of(entity.getId()));
            for (Long roleId : data.getRoleIds()) {
                userMapper.insertUserRole(entity.getId(), roleId);
            }
        }

        // 插入岗位关联
        if (data.getPositionIds() != null && !data.getPositionIds().isEmpty()) {
            userMapper.deleteUserPositionsByUserIds(List.of(entity.getId()));
            for (Long positionId : data.getPositionIds()) {
                userMapper.insertUserPosition(entity.getId(), positionId);
            }
        }

        // Re-reads the row so the returned view shows the stored values, including column
        // defaults.
        return toVO(userMapper.selectById(entity.getId()));
    }

    // ==================== 更新用户 ====================

    @Transactional
    public UserVO updateUser(Long id, UserUpdateDTO data) {
        // The target must exist and must not be a superuser. Uniqueness checks then run, followed
        // by the department check, and only after that is anything written.
        UserEntity user = userMapper.selectById(id);
        if (user == null) throw new BusinessException(404, "用户不存在");
        if (user.getIsSuperuser() != null && user.getIsSuperuser()) {
            throw new BusinessException(400, "超级管理员不允许修改");
        }
        // 用户名去重检查
        if (StrUtil.isNotBlank(data.getUsername()) && !data.getUsername().equals(user.getUsername())) {
            UserEntity exist = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                    .eq(UserEntity::getUsername, data.getUsername()));
            if (exist != null && !exist.getId().equals(id))
                throw new BusinessException(400, "已存在相同的账号");
        }
        // 手机号去重检查
        if (StrUtil.isNotBlank(data.getMobile())) {
            // The user's own current number passes, because the matching row's id equals id.
            UserEntity exist = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                    .eq(UserEntity::getMobile, data.getMobile()));
            if (exist != null && !exist.getId().equals(id))
                throw new BusinessException(400, "更新失败，手机号已存在");
        }
        // 邮箱去重检查
        if (StrUtil.isNotBlank(data.getEmail())) {
            UserEntity exist = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                    .eq(UserEntity::getEmail, data.getEmail()));
            if (exist != null && !exist.getId().equals(id))
                throw new BusinessException(400, "更新失败，邮箱已存在");
        }
        // 部门校验
        if (data.getDeptId() != null) {
            DeptEntity dept = deptMapper.selectById(data.getDeptId());
            if (dept == null) throw new BusinessException(400, "部门不存在");
            // A department status of "1" counts as disabled here.
            if ("1".equals(dept.getStatus())) throw new BusinessException(400, "部门已被禁用");
        }
        // 不更新密码
        data.setPassword(null);
        // Clearing the DTO password first keeps any password sent with an update off the entity;
        // passwords change through the dedicated password methods.
        BeanUtil.copyProperties(data, user);
        // Set after copying, so an id inside the DTO cannot send the update to a different row.
        user.setId(id);
        userMapper.updateById(user);
        // 更新角色关联
        if (data.getRoleIds() != null && !data.getRoleIds().isEmpty()) {
            // The size check also catches repeated ids, because the IN query returns each role
            // once. For example, [3, 3] gives one row, 1 ≠ 2, so the request is rejected. This
            // runs after updateById, so a rejection relies on the transaction rollback to undo the
            // field update.
            List<RoleEntity> roles = roleMapper.selectBatchIds(data.getRoleIds());
            if (roles.size() != data.getRoleIds().size()) throw new BusinessException(400, "部分角色不存在");
            // Only status "0" is accepted; any other value rejects the whole set.
            if (roles.stream().anyMatch(r -> !"0".equals(r.getStatus()))) throw new BusinessException(400, "部分角色已被禁用");
            // A null or empty roleIds skips this block, so the user's current role links stay as
            // they are.
            userMapper.deleteUserRolesByUserIds(List.of(id));
            for (Long roleId : data.getRoleIds()) {
                userMapper.insertUserRole(id, roleId);
            }
        }

        // 更新岗位关联
        if (data.getPositionIds() != null && !data.getPositionIds().isEmpty()) {
            // Same rules as for roles: every id must resolve to a distinct row with status "0",
            // and the links are replaced only then.
            List<PositionEntity> positions = positionMapper.selectBatchIds(data.getPositionIds());
            if (positions.size() != data.getPositionIds().size()) throw new BusinessException(400, "部分岗位不存在");
            if (positions.stream().anyMatch(p -> !"0".equals(p.getStatus()))) throw new BusinessException(400, "部分岗位已被禁用");
            userMapper.deleteUserPositionsByUserIds(List.of(id));
            for (Long positionId : data.getPositionIds()) {
                userMapper.insertUserPosition(id, positionId);
            }
        }

        // The re-read returns the row as stored after the partial update.
        return toVO(userMapper.selectById(id));
    }

    // ==================== 删除用户 ====================

    @Transactional
    public void deleteUsers(List<Long> ids) {
        // Every id is checked before anything is deleted, so one missing, superuser or enabled
        // (status "0") user aborts the whole batch. Link rows are removed before the user rows, so
        // none are left pointing at deleted users.
        if (ids.isEmpty()) throw new BusinessException(400, "删除失败，删除对象不能为空");
        for (Long id : ids) {
            UserEntity user = userMapper.selectById(id);
            if (user == null) throw new BusinessException(404, "用户不存在");
            if (user.getIsSuperuser() != null && user.getIsSuperuser()) {
                throw new BusinessException(400, "超级管理员不能删除");
            }
            if ("0".equals(user.getStatus())) {
                throw new BusinessException(400, "用户已启用,不能删除");
            }
        }
        // 删除用户角色关联、用户岗位关联
        userMapper.deleteUserRolesByUserIds(ids);
        userMapper.deleteUserPositionsByUserIds(ids);
        // 删除用户
        userMapper.deleteBatchIds(ids);
    }

    // ==================== 修改密码 ====================

    @Transactional
    public void changePassword(LoginUser loginUser, String oldPwd, String newPwd) {
        // The supplied old password is checked against the stored hash; a mismatch stops before
        // any write. Unlike resetPassword, this path does not block superusers.
        UserEntity user = userMapper.selectById(loginUser.getUserId());
        if (user == null) throw new BusinessException(404, "用户不存在");
        if (!passwordEncoder.matches(oldPwd, user.getPassword())) {
            throw new BusinessException(400, "原密码输入错误");
        }
        user.setPassword(passwordEncoder.encode(newPwd));
        userMapper.updateById(user);
    }

    // ==================== 重置密码 ====================

    @Transactional
    public void resetPassword(Long id, String newPwd) {
        // An admin reset needs no old password; superuser accounts are refused.
        UserEntity user = userMapper.selectById(id);
        if (user == null) throw new BusinessException(404, "用户不存在");
        if (user.getIsSuperuser() != null && user.getIsSuperuser()) {
            throw new BusinessException(400, "超级管理员密码不能重置");
        }
        user.setPassword(passwordEncoder.encode(newPwd));
        userMapper.updateById(user);
    }

    // ==================== 注册 ====================

    /**
     * 用户注册（带邀请码验证）
     */
    @Transactional
    public UserVO register(Map<String, Object> body) {
        // getStr trims each value and returns null for absent keys. Note the snake_case key
        // invite_code.
        String username = getStr(body, "username");
        String password = getStr(body, "password");
        String mobile = getStr(body, "mobile");
        String name = getStr(body, "name");
        String invitationCode = getStr(body, "invite_code");

        if (StrUtil.isBlank(username)) throw new BusinessException(400, "用户名不能为空");
        if (StrUtil.isBlank(password)) throw new BusinessException(400, "密码不能为空");
        if (StrUtil.isBlank(invitationCode)) throw new BusinessException(400, "邀请码不能为空");

        // 验证邀请码
        invitationCodeService.validate(invitationCode);

        // 检查用户名是否重复
        UserEntity existByUsername = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                .eq(UserEntity::getUsername, username));
        // Only username and, when given, mobile are checked for duplicates; email is not collected
        // on this path.
        if (existByUsername != null) throw new BusinessException(400, "账号已存在");

        // 检查手机号是否重复
        if (StrUtil.isNotBlank(mobile)) {
            UserEntity existByMobile = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                    .eq(UserEntity::getMobile, mobile));
            if (existByMobile != null) throw new BusinessException(400, "手机号已存在");
        }

        // 创建用户
        UserEntity entity = new UserEntity();
        entity.setUuid(java.util.UUID.randomUUID().toString());
        entity.setUsername(username);
        entity.setPassword(passwordEncoder.encode(password));
        entity.setMobile(mobile);
        // A blank name falls back to the username. For example, username "amy" with no name stores
        // name "amy".
        entity.setName(StrUtil.isNotBlank(name) ? name : username);
        // New registrations start enabled ("0") and as non-superusers.
        entity.setStatus("0");
        entity.setIsSuperuser(false);
        userMapper.insert(entity);

        // 分配默认角色 ID=2
        userMapper.insertUserRole(entity.getId(), TenantConstants.DEFAULT_ADMIN_ROLE_ID);

        // 标记邀请码已使用并记录使用用户
        if (!invitationCodeService.claimCode(invitationCode, entity.getId())) {
            // Reached when claimCode reports false; the exception rolls back the user row and role
            // link inserted above in this transaction.
            throw new BusinessException(400, "邀请码已被使用");
        }

        return toVO(userMapper.selectById(entity.getId()));
    }

    // ==================== 忘记密码（通过用户名） ====================

    /**
     * 忘记密码（通过用户名重置，须附发到该账号手机号的短信验证码）
     */
    @Transactional
    public void forgetPassword(Map<String, Object> body) {
        String username = getStr(body, "username");
        String newPassword = getStr(body, "new_password");
        String code = getStr(body, "code");

        // The code itself is not checked for blank here; verifyCode decides on it.
        if (StrUtil.isBlank(username)) throw new BusinessException(400, "用户名不能为空");
        if (StrUtil.isBlank(newPassword)) throw new BusinessException(400, "新密码不能为空");

        UserEntity user = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                .eq(UserEntity::getUsername, username));
        if (user == null) throw new BusinessException(404, "用户不存在");
        // A status of "1" means the account is stopped, so it cannot reset its password this way.
        if ("1".equals(user.getStatus())) throw new BusinessException(400, "用户已停用");
        if (user.getIsSuperuser() != null && user.getIsSuperuser()) {
            throw new BusinessException(400, "超级管理员密码不能重置");
        }
        // 校验 /system/auth/sms-code 发到该用户手机号的验证码（与短信登录同一校验，一次有效）
        if (!smsCodeService.verifyCode("login", user.getMobile(), code)) {
            throw new BusinessException(400, "短信验证码错误或已过期");
        }

        // The new password is stored only after the SMS code has been verified.
        user.setPassword(passwordEncoder.encode(newPassword));
        userMapper.updateById(user);
    }

    // ==================== 上传头像 ====================

    @Transactional
    public String uploadAvatar(LoginUser loginUser, MultipartFile file, String uploadDir) {
        if (loginUser == null || loginUser.getUserId() == null) {
            throw new BusinessException(401, "未登录");
        }
        // An empty upload is rejected before any database read.
        if (file.isEmpty()) {
            throw new BusinessException(400, "上传文件不能为空");
        }
        UserEntity user = userMapper.selectById(loginUser.getUserId());
        if (user == null) throw new BusinessException(404, "用户不存在");
        try {
            String originalName = file.getOriginalFilename();
            String ext = "";
            // The extension is taken from the last dot and includes the dot. For example,
            // "me.photo.PNG" gives ".PNG", which lowercases to ".png" and passes; a name with no
            // dot gives "", which is rejected.
            if (originalName != null && originalName.contains(".")) {
                ext = originalName.substring(originalName.lastIndexOf('.'));
            }
            if (!AVATAR_EXTENSIONS.contains(ext.toLowerCase())) {
                throw new BusinessException(400, "头像只支持图片文件");
            }
            // The stored name is a dashless random UUID plus the original extension in its
            // original case, so no other part of the client's file name reaches the path.
            String savedName = java.util.UUID.randomUUID().toString().replace("-", "") + ext;
            // 确保目录存在
            java.io.File dir = new java.io.File(uploadDir).getAbsoluteFile(); // 相对路径按工作目录解析，而非 Tomcat 临时目录
            if (!dir.exists()) dir.mkdirs();
            java.io.File dest = new java.io.File(dir, savedName);
            // The file is written before the database update, so a failed write leaves the avatar
            // field unchanged.
            file.transferTo(dest);
            // 返回访问路径（/static/upload/** 映射到上传目录）
            String fileUrl = "/static/upload/" + savedName;
            // 更新用户头像
            user.setAvatar(fileUrl);
            // The stored avatar is the public URL path, not the file system location.
            userMapper.updateById(user);
            return fileUrl;
        } catch (BusinessException e) {
            // Rethrown as-is so the 400 for a bad extension keeps its code instead of becoming a
            // 500 below.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an IOException from transferTo, becomes a 500 carrying
            // the exception message.
            throw new BusinessException(500, "头像上传失败: " + e.getMessage());
        }
    }

    /**
     * A missing or null value gives null; anything else is converted with toString and trimmed.
     * For example, " bob " gives "bob" and 123 gives "123".
     */
    private static String getStr(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v != null ? v.toString().trim() : null;
    }

    // ==================== 批量设置状态 ====================

    public void batchSetStatus(List<Long> ids, String status) {
        // Every id is checked before any update, so an unknown or superuser id stops the batch
        // before any status is written. The status value is written as given.
        for (Long id : ids) {
            UserEntity user = userMapper.selectById(id);
            if (user == null) throw new BusinessException(404, "用户ID " + id + " 不存在");
            if (user.getIsSuperuser() != null && user.getIsSuperuser()) {
                throw new BusinessException(400, "超级管理员状态不能修改");
            }
        }
        for (Long id : ids) {
            // A fresh entity carrying only id and status keeps other columns out of the update,
            // under MyBatis-Plus's default of skipping null fields.
            UserEntity e = new UserEntity();
            e.setId(id);
            e.setStatus(status);
            userMapper.updateById(e);
        }
    }

    // ==================== 更新当前用户个人信息 ====================

    /**
     * - 校验：手机号/邮箱重复检查（排除自己）
     * - 超级管理员不能修改
     * - 部分字段更新：mobile、email、name、gender、avatar
     */
    @Transactional
    public UserVO updateCurrentUserInfo(LoginUser loginUser, Map<String, Object> body) {
        if (loginUser == null || loginUser.getUserId() == null) {
            throw new BusinessException(401, "未登录");
        }
        UserEntity user = userMapper.selectById(loginUser.getUserId());
        if (user == null) throw new BusinessException(404, "用户不存在");
        // 超管禁止修改
        if (Boolean.TRUE.equals(user.getIsSuperuser())) {
            throw new BusinessException(400, "超级管理员不能修改个人信息");
        }
        // 部分更新字段
        if (body.containsKey("mobile")) {
            String mobile = Convert.toStr(body.get("mobile"));
            UserEntity exist = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                    .eq(UserEntity::getMobile, mobile));
            // A match on the caller's own row is allowed, so resubmitting an unchanged number
            // works.
            if (exist != null && !exist.getId().equals(loginUser.getUserId())) {
                throw new BusinessException(400, "手机号已存在");
            }
            user.setMobile(mobile);
        }
        if (body.containsKey("email")) {
            String email = Convert.toStr(body.get("email"));
            UserEntity exist = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                    .eq(UserEntity::getEmail, email));
            if (exist != null && !exist.getId().equals(loginUser.getUserId())) {
                throw new BusinessException(400, "邮箱已存在");
            }
            user.setEmail(email);
        }
        // Name, gender and avatar are stored without uniqueness or format checks.
        if (body.containsKey("name")) user.setName(Convert.toStr(body.get("name")));
        if (body.containsKey("gender")) user.setGender(Convert.toStr(body.get("gender")));
        if (body.containsKey("avatar")) user.setAvatar(Convert.toStr(body.get("avatar")));
        // The whole loaded entity is written back, including the fields just set.
        userMapper.updateById(user);
        return toVO(userMapper.selectById(user.getId()));
    }

    // ==================== 导出用户（Excel） ====================

    /**
     * 导出用户列表为 Excel
     */
    public byte[] exportUsers(Map<String, Object> body) {
        // Filters come from buildQueryFromMap; no matching users rejects the export instead of
        // producing an empty sheet.
        LambdaQueryWrapper<UserEntity> w = buildQueryFromMap(body);
        List<UserEntity> users = userMapper.selectList(w);
        if (users.isEmpty()) throw new BusinessException(400, "没有数据可导出");

        // Arguments are key/header pairs; each row key below must match a key here to land in its
        // column.
        Map<String, String> mapping = ExcelUtil.buildMapping(
                "id", "用户编号", "avatar", "头像",
                "username", "用户名称", "name", "用户昵称",
                "dept_name", "部门", "email", "邮箱",
                "mobile", "手机号", "gender", "性别",
                "status", "状态", "is_superuser", "是否超级管理员",
                "last_login", "最后登录时间", "description", "备注",
                "created_time", "创建时间", "updated_time", "更新时间",
                "updated_id", "更新者ID"
        );

        List<Map<String, Object>> data = new java.util.ArrayList<>();
        for (UserEntity u : users) {
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("id", u.getId());
            row.put("avatar", u.getAvatar() != null ? u.getAvatar() : "");
            row.put("username", u.getUsername() != null ? u.getUsername() : "");
            row.put("name", u.getName() != null ? u.getName() : "");
            // One department lookup per exported user; a missing department gives an empty cell.
            row.put("dept_name", getDeptName(u.getDeptId()));
            row.put("email", u.getEmail() != null ? u.getEmail() : "");
            row.put("mobile", u.getMobile() != null ? u.getMobile() : "");
            String gender = u.getGender();
            // Codes are turned back into labels: gender "1" becomes 男, "2" becomes 女, anything
            // else 未知; status "0" becomes 启用, anything else 停用. This is the reverse of the mapping
            // importUsers applies.
            row.put("gender", "1".equals(gender) ? "男" : "2".equals(gender) ? "女" : "未知");
            row.put("status", "0".equals(u.getStatus()) ? "启用" : "停用");
            row.put("is_superuser", Boolean.TRUE.equals(u.getIsSuperuser()) ? "是" : "否");
            row.put("last_login", u.getLastLogin() != null ? u.getLastLogin().toString() : "");
            row.put("description", u.getDescription() != null ? u.getDescription() : "");
            row.put("created_time", u.getCreatedTime() != null ? u.getCreatedTime().toString() : "");
            row.put("updated_time", u.getUpdatedTime() != null ? u.getUpdatedTime().toString() : "");
            row.put("updated_id", u.getUpdatedId() != null ? String.valueOf(u.getUpdatedId()) : "");
            data.add(row);
        }
        return ExcelUtil.exportToExcel(data, mapping);
    }

    // ==================== 下载导入模板 ====================

    /**
     * 下载用户导入模板
     */
    public byte[] downloadUserTemplate() {
        // The headers must equal the column names in importUsers' mapping so that a filled
        // template reads back. Gender and status get dropdown selectors.
        List<String> headers = List.of("部门编号", "账号", "昵称", "邮箱", "手机号", "性别", "状态");
        List<String> selectorHeaders = List.of("性别", "状态");
        List<Map<String, List<String>>> options = List.of(
                Map.of("性别", List.of("男", "女", "未知")),
                Map.of("状态", List.of("正常", "停用"))
        );
        return ExcelUtil.getExcelTemplate(headers, selectorHeaders, options);
    }

    // ==================== 导入用户（Excel） ====================

    /**
     * 导入用户数据
     */
    @Transactional
    public void importUsers(MultipartFile file) {
        // Each row becomes a new user with a random password. Any failure inside the try ends as a
        // BusinessException, so the transaction rolls back rows already inserted.
        if (file.isEmpty()) throw new BusinessException(400, "上传文件不能为空");
        try {
            Map<String, String> mapping = ExcelUtil.buildMapping(
                    "dept_id", "部门编号", "username", "账号",
                    "name", "昵称", "email", "邮箱",
                    "mobile", "手机号", "gender", "性别",
                    "status", "状态"
            );
            // Rows come back keyed by the left-hand names in the mapping, such as "username".
            List<Map<String, Object>> rows = ExcelUtil.importFromExcel(file.getBytes(), mapping);

            for (Map<String, Object> row : rows) {
                String username = String.valueOf(row.getOrDefault("username", ""));
                // Rows with a blank username are skipped silently instead of failing the import.
                if (StrUtil.isBlank(username)) continue;
                String name = String.valueOf(row.getOrDefault("name", ""));
                UserEntity entity = new UserEntity();
                entity.setUuid(java.util.UUID.randomUUID().toString());
                // Convert.toLong yields null for an empty or unparsable cell, which leaves the
                // user without a department.
                entity.setDeptId(Convert.toLong(row.get("dept_id")));
                entity.setUsername(username.trim());
                entity.setName(StrUtil.isNotBlank(name) ? name.trim() : username.trim());
                entity.setEmail(String.valueOf(row.getOrDefault("email", "")).trim());
                entity.setMobile(String.valueOf(row.getOrDefault("mobile", "")).trim());
                String genderVal = String.valueOf(row.getOrDefault("gender", "未知")).trim();
                // Labels map to codes: 男 becomes "1", 女 becomes "2", and anything else, including
                // a missing cell, becomes "0".
                entity.setGender("男".equals(genderVal) ? "1" : "女".equals(genderVal) ? "2" : "0");
                String statusVal = String.valueOf(row.getOrDefault("status", "正常")).trim();
                // Only 停用 stores "1"; any other text stores "0".
                entity.setStatus("停用".equals(statusVal) ? "1" : "0");
                // 随机初始密码：由管理员重置密码或用户短信登录
                entity.setPassword(passwordEncoder.encode(IdUtil.nanoId(16)));
                entity.setIsSuperuser(false);
                // The default role link below needs the id that insert fills.
                userMapper.insert(entity);
                // 分配默认角色
                userMapper.insertUserRole(entity.getId(), 1L);
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            // Non-business failures, such as unreadable bytes, are reported as a 400 with their
            // message.
            throw new BusinessException(400, "导入失败: " + e.getMessage());
        }
    }

    /** 辅助方法：从 Map 构建查询条件 */
    private LambdaQueryWrapper<UserEntity> buildQueryFromMap(Map<String, Object> body) {
        // Ordering is set before the null check, so a null body still exports all users by id.
        LambdaQueryWrapper<UserEntity> w = new LambdaQueryWrapper<>();
        w.orderByAsc(UserEntity::getId);
        if (body == null) return w;
        // The text filters match by substring and status matches exactly. Values are cast to
        // String, so they are expected to arrive as strings.
        if (body.containsKey("username") && StrUtil.isNotBlank((String) body.get("username"))) {
            w.like(UserEntity::getUsername, (String) body.get("username"));
        }
        if (body.containsKey("name") && StrUtil.isNotBlank((String) body.get("name"))) {
            w.like(UserEntity::getName, (String) body.get("name"));
        }
        if (body.containsKey("mobile") && StrUtil.isNotBlank((String) body.get("mobile"))) {
            w.like(UserEntity::getMobile, (String) body.get("mobile"));
        }
        if (body.containsKey("status") && StrUtil.isNotBlank((String) body.get("status"))) {
            w.eq(UserEntity::getStatus, (String) body.get("status"));
        }
        if (body.containsKey("dept_id") && body.get("dept_id") != null) {
            // dept_id may arrive as a number or a numeric string; toString followed by
            // Long.valueOf accepts either.
            w.eq(UserEntity::getDeptId, Long.valueOf(body.get("dept_id").toString()));
        }
        return w;
    }

    /**
     * Returns "" for both a null id and an unknown department, so export cells are never null.
     */
    private String getDeptName(Long deptId) {
        if (deptId == null) return "";
        DeptEntity d = deptMapper.selectById(deptId);
        return d != null ? d.getName() : "";
    }

    // ==================== 内部方法 ====================

    private UserVO toVO(UserEntity u) {
        // A shallow property copy only; no related data is loaded.
        UserVO vo = new UserVO();
        BeanUtil.copyProperties(u, vo);
        return vo;
    }

    /**
     * Issues separate queries for roles, positions, department, tenant, creator and updater.
     * Department and tenant are left unset when the id is null or the row is gone.
     */
    private UserInfoVO toUserInfoVO(UserEntity u) {
        UserInfoVO vo = new UserInfoVO();
        BeanUtil.copyProperties(u, vo);
        // 角色
        List<RoleEntity> roles = roleMapper.selectByUserId(u.getId());
        // Roles copy every matching property, while positions keep only id and name.
        vo.setRoles(roles.stream().map(r -> {
            UserInfoVO.RoleInfo ri = new UserInfoVO.RoleInfo();
            BeanUtil.copyProperties(r, ri);
            return ri;
        }).toList());
        // 岗位
        List<PositionEntity> positions = positionMapper.selectByUserId(u.getId());
        vo.setPositions(positions.stream().map(p -> {
            UserInfoVO.PositionInfo pi = new UserInfoVO.PositionInfo();
            pi.setId(p.getId());
            pi.setName(p.getName());
            return pi;
        }).toList());
        // 部门
        if (u.getDeptId() != null) {
            DeptEntity d = deptMapper.selectById(u.getDeptId());
            if (d != null) {
                UserInfoVO.DeptInfo di = new UserInfoVO.DeptInfo();
                di.setId(d.getId());
                di.setName(d.getName());
                vo.setDept(di);
                vo.setDeptName(d.getName());
            }
        }
        // 租户
        if (u.getTenantId() != null) {
            TenantEntity t = tenantMapper.selectById(u.getTenantId());
            if (t != null) {
                UserInfoVO.TenantInfo ti = new UserInfoVO.TenantInfo();
                ti.setId(t.getId());
                ti.setName(t.getName());
                ti.setCode(t.getCode());
                vo.setTenant(ti);
            }
        }
        // buildSimpleUser returns null for an id with no row, so a deleted creator shows as null.
        vo.setCreatedBy(u.getCreatedId() != null ? buildSimpleUser(u.getCreatedId()) : null);
        vo.setUpdatedBy(u.getUpdatedId() != null ? buildSimpleUser(u.getUpdatedId()) : null);
        return vo;
    }

    /** 获取所有菜单树（超级管理员用） */
    private List<UserInfoVO.MenuNode> getAllMenusTree() {
        // Only types 1, 2 and 4 with status "0" are loaded, in their configured order; type 4 is
        // rewritten later as an external link.
        List<MenuEntity> list = menuMapper.selectList(
                new LambdaQueryWrapper<MenuEntity>()
                        .in(MenuEntity::getType, List.of(1, 2, 4))
                        .eq(MenuEntity::getStatus, "0")
                        .orderByAsc(MenuEntity::getOrder));
        List<UserInfoVO.MenuNode> tree = buildMenuTree(list.stream().map(this::toMenuNode).collect(Collectors.toList()));
        transformExternalMenus(tree);
        return tree;
    }

    /** 获取用户角色对应的菜单树 */
    private List<UserInfoVO.MenuNode> getUserRoleMenusTree(Long userId) {
        List<Long> ids = menuMapper.selectMenuIdsByUserId(userId);
        // Returning early avoids an IN clause with an empty list; the immutable empty list is
        // returned as-is.
        if (ids.isEmpty()) return List.of();
        List<MenuEntity> list = menuMapper.selectList(
                new LambdaQueryWrapper<MenuEntity>()
                        .in(MenuEntity::getId, ids)
                        .in(MenuEntity::getType, List.of(1, 2, 4))
                        .eq(MenuEntity::getStatus, "0")
                        .orderByAsc(MenuEntity::getOrder));
        List<UserInfoVO.MenuNode> tree = buildMenuTree(list.stream().map(this::toMenuNode).collect(Collectors.toList()));
        transformExternalMenus(tree);
        return tree;
    }

    /**
     * Menu fields are copied by matching property names.
     */
    private UserInfoVO.MenuNode toMenuNode(MenuEntity m) {
        UserInfoVO.MenuNode n = new UserInfoVO.MenuNode();
        BeanUtil.copyProperties(m, n);
        return n;
    }

    private UserInfoVO.SimpleUserInfo buildSimpleUser(Long userId) {
        UserEntity u = userMapper.selectById(userId);
        if (u == null) return null;
        UserInfoVO.SimpleUserInfo s = new UserInfoVO.SimpleUserInfo();
        s.setId(u.getId());
        s.setName(u.getName());
        s.setUsername(u.getUsername());
        return s;
    }

    /** 构建树形结构 */
    private List<UserInfoVO.MenuNode> buildMenuTree(List<UserInfoVO.MenuNode> nodes) {
        // Two passes: the first indexes every node by id, so in the second a child can be attached
        // even when it appears before its parent. A null parentId makes a root. A node whose
        // parent is not in the list is dropped along with its subtree. For example, A(1, no
        // parent), B(2, parent 1) and C(3, parent 9) give [A[B]]. Siblings keep input order.
        List<UserInfoVO.MenuNode> tree = new java.util.ArrayList<>();
        Map<Long, UserInfoVO.MenuNode> nodeMap = new java.util.LinkedHashMap<>();
        for (UserInfoVO.MenuNode n : nodes) nodeMap.put(n.getId(), n);
        for (UserInfoVO.MenuNode n : nodes) {
            if (n.getChildren() == null) n.setChildren(null);
            Long pid = n.getParentId();
            if (pid == null) { tree.add(n); continue; }
            UserInfoVO.MenuNode p = nodeMap.get(pid);
            if (p != null) {
                List<UserInfoVO.MenuNode> c = p.getChildren();
                if (c == null) { c = new java.util.ArrayList<>(); p.setChildren(c); }
                c.add(n);
            }
        }
        return tree;
    }

    /** 外链菜单转换 */
    private void transformExternalMenus(List<UserInfoVO.MenuNode> items) {
        for (UserInfoVO.MenuNode item : items) {
            // For type 4 the stored routePath is treated as the target URL. It moves into params,
            // and the route becomes "/" + routeName. For example, routeName "docs" with routePath
            // U gives routePath "/docs" and params [{key: url, value: U}]; a null routeName gives
            // "/external".
            if (Integer.valueOf(4).equals(item.getType())) {
                String url = item.getRoutePath() != null ? item.getRoutePath() : "";
                String rn = item.getRouteName() != null ? item.getRouteName() : "external";
                item.setRoutePath("/" + rn);
                item.setComponentPath("module_system/menu/ExternalLink");
                item.setParams(List.of(Map.of("key", "url", "value", url)));
            }
            // Recursion applies the same rewrite to external links at any depth.
            if (item.getChildren() != null) transformExternalMenus(item.getChildren());
        }
    }
}
