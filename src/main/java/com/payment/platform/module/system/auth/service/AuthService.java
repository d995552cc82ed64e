/*
 * Authenticates users by username and password, by a mini-program variant, or by SMS code, then
 * issues a JWT access/refresh pair and records each token in Redis per session so refresh and
 * logout can check and remove it. Each login path checks the user, stamps lastLogin and hands off
 * to createTokensAndStore. That method puts a SessionInfo JSON with a new UUID session id into the
 * JWT subject and writes the tokens under keys built as the ACCESS_TOKEN or REFRESH_TOKEN prefix,
 * ':' and that id. refreshToken reads the subject back, requires the stored refresh token to equal
 * the one presented, and overwrites both keys; logout deletes both keys.
 */
package com.payment.platform.module.system.auth.service;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.useragent.UserAgent;
import cn.hutool.http.useragent.UserAgentUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.common.enums.ErrorCode;
import com.payment.platform.common.enums.RedisInitKeyConfig;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.utils.JwtUtils;
import com.payment.platform.core.security.SessionInfo;
import com.payment.platform.core.tenant.TenantRunner;
import com.payment.platform.module.payment.employee.entity.EmployeeEntity;
import com.payment.platform.module.payment.employee.mapper.EmployeeMapper;
import com.payment.platform.module.system.auth.dto.LoginRequest;
import com.payment.platform.module.system.auth.dto.LoginResponse;
import com.payment.platform.module.system.user.entity.UserEntity;
import com.payment.platform.module.system.user.mapper.UserMapper;

import io.jsonwebtoken.ExpiredJwtException;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * 认证服务
 *
 * 负责：登录、刷新令牌、退出登录
 */
@Service
@RequiredArgsConstructor
public class AuthService {

    private static final Logger log = LoggerFactory.getLogger(AuthService.class);

    private final UserMapper userMapper;
    private final JwtUtils jwtUtils;
    private final PasswordEncoder passwordEncoder;
    /**
     * Holds the token strings as values under '<prefix>:<sessionId>' keys, each with a TTL taken
     * from the matching JwtUtils lifetime, so Redis drops a key when its token would expire.
     */
    private final RedisTemplate<String, Object> redisTemplate;
    private final CaptchaService captchaService;
    private final SmsCodeService smsCodeService;
    private final EmployeeMapper employeeMapper;

    // ==================== 登录服务 ====================

    /**
     * 用户登录（用户名+密码）
     *
     * @param request 登录请求
     * @param ip 客户端 IP 地址
     * @param userAgent User-Agent 请求头
     * @return 登录响应
     */
    public LoginResponse login(LoginRequest request, String ip, String userAgent) {
        // 1. 验证图形验证码
        if (!StrUtil.isBlank(request.getCaptchaKey())) {
            // The captcha is checked only when the client sends a key; a blank key skips the step
            // entirely. verify returns an error message or null, and that message becomes the 400
            // text.
            String captchaError = captchaService.verify(request.getCaptchaKey(), request.getCaptchaCode());
            if (captchaError != null) {
                throw new BusinessException(ErrorCode.BAD_REQUEST.getCode(), captchaError);
            }
        }

        // 2. 查找用户
        UserEntity user = findUserByUsername(request.getUsername());
        // findUserByUsername returns null when no row has this exact username.
        if (user == null) {
            throw new BusinessException(400, "用户不存在");
        }

        // 3. 验证密码
        if (!passwordEncoder.matches(request.getPassword(), user.getPassword())) {
            throw new BusinessException(400, "账号或密码错误");
        }

        // 4. 检查状态
        if ("1".equals(user.getStatus())) {
            // Status '1' marks a stopped account; this check follows the password match, so the
            // 403 is reached only with a correct password.
            throw new BusinessException(403, "用户已被停用");
        }

        // 5. 更新最后登录时间
        user.setLastLogin(OffsetDateTime.now());
        // Persists the new lastLogin before tokens are built; createTokensAndStore reads it back
        // as the session's loginTime.
        userMapper.updateById(user);

        // 6. 生成 Token
        if (request.getLoginType() == null || request.getLoginType().isBlank()) {
            // The login type is required and becomes SessionInfo.loginType; because this check
            // follows the update above, a blank type still leaves lastLogin changed before the
            // 400.
            throw new BusinessException(400, "登录类型不能为空");
        }
        String loginType = request.getLoginType();
        return createTokensAndStore(user, loginType, ip, userAgent);
    }

    /**
     * 小程序登录（用户名+密码）
     *
     * @param request 登录请求
     * @param ip 客户端 IP 地址
     * @param userAgent User-Agent 请求头
     * @return 登录响应
     */
    public LoginResponse loginMini(LoginRequest request, String ip, String userAgent) {
        // Same user, password and status checks as login, but with no captcha step.
        UserEntity user = findUserByUsername(request.getUsername());
        if (user == null) {
            throw new BusinessException(400, "用户不存在");
        }
        if (!passwordEncoder.matches(request.getPassword(), user.getPassword())) {
            throw new BusinessException(400, "账号或密码错误");
        }
        if ("1".equals(user.getStatus())) {
            throw new BusinessException(403, "用户已被停用");
        }

        user.setLastLogin(OffsetDateTime.now());
        userMapper.updateById(user);

        // loginType 由客户端传入，为空时默认 "mini"
        String loginType = StrUtil.blankToDefault(request.getLoginType(), "mini");
        if (StrUtil.isBlank(loginType)) {
            throw new BusinessException(400, "登录类型不能为空");
        }

        // A blank client type falls back to 'mini': null or '  ' gives 'mini', while 'app' stays
        // 'app'.
        return createTokensAndStore(user, loginType, ip, userAgent);
    }

    /**
     * 短信验证码登录
     *
     * @param mobile 手机号
     * @param smsCode 短信验证码
     * @param ip 客户端 IP 地址
     * @param userAgent User-Agent 请求头
     * @return 登录响应
     */
    public LoginResponse loginSms(String mobile, String smsCode, String ip, String userAgent) {
        // The code is checked under the 'login' purpose before any user lookup, so a wrong or
        // expired code fails with 400 without touching the database.
        if (!smsCodeService.verifyCode("login", mobile, smsCode)) {
            throw new BusinessException(ErrorCode.BAD_REQUEST.getCode(), "短信验证码错误或已过期");
        }

        // Users are matched by mobile here instead of username; MyBatis-Plus selectOne fails if
        // more than one user shares the number.
        UserEntity user = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                .eq(UserEntity::getMobile, mobile));
        if (user == null) {
            throw new BusinessException(400, "用户不存在");
        }
        if ("1".equals(user.getStatus())) {
            throw new BusinessException(403, "用户已被停用");
        }

        // 员工状态校验：如果该用户关联了员工记录，检查员工状态是否为已激活
        // 未登录请求：以该用户所属租户身份查询其员工记录
        EmployeeEntity employee = TenantRunner.callAs(user.getTenantId(), () -> employeeMapper.selectOne(
                new LambdaQueryWrapper<EmployeeEntity>().eq(EmployeeEntity::getUserId, user.getId())));
        // A user with no employee row passes; one with a row passes only when its status is
        // exactly 'EMPLOYEE_ACTIVATED', otherwise 403.
        if (employee != null && !"EMPLOYEE_ACTIVATED".equals(employee.getStatus())) {
            throw new BusinessException(403, "员工未激活或被禁用，无法登录");
        }

        // Unlike the password paths, a failed lastLogin write is only logged so the SMS login
        // still completes; the session still takes the in-memory lastLogin set just above.
        try {
            user.setLastLogin(OffsetDateTime.now());
            userMapper.updateById(user);
        } catch (Exception e) {
            log.warn("短信登录-更新最后登录时间失败: {}", e.getMessage());
        }

        // The login type is fixed to 'sms' for this path.
        return createTokensAndStore(user, "sms", ip, userAgent);
    }

    // ==================== 刷新 Token ====================

    /**
     * 刷新 JWT 双令牌
     *
     * 验证 refresh_token 的有效性，生成新的 access_token 和 refresh_token。
     *
     * @param refreshTokenStr refresh_token
     * @param ip 客户端 IP 地址
     * @param userAgent User-Agent 请求头
     * @return 新的登录响应（包含新 access_token + refresh_token）
     */
    public LoginResponse refreshToken(String refreshTokenStr, String ip, String userAgent) {
        // 1. 验证 refresh_token
        if (!jwtUtils.isRefreshToken(refreshTokenStr)) {
            // Anything isRefreshToken does not accept, including access tokens, is refused before
            // the subject is read.
            throw new BusinessException(401, "非法凭证，请传入刷新令牌");
        }

        // The subject is the SessionInfo JSON written by createTokensAndStore.
        String sessionInfoJson = jwtUtils.getSub(refreshTokenStr);
        if (StrUtil.isBlank(sessionInfoJson)) {
            throw new BusinessException(401, "非法凭证,无法获取会话编号或用户ID");
        }

        // 2. 解析 SessionInfo
        SessionInfo sessionInfo;
        try {
            sessionInfo = SessionInfo.fromJson(sessionInfoJson);
        } catch (Exception e) {
            throw new BusinessException(401, "非法凭证,无法解析会话信息");
        }
        // Both ids are needed: the session id forms the Redis keys and the user id drives the
        // lookup below.
        if (sessionInfo.getSessionId() == null || sessionInfo.getUserId() == null) {
            throw new BusinessException(401, "非法凭证,无法获取会话编号或用户ID");
        }

        // 3. 检查 Redis 中的 refresh_token 存在且就是本令牌（轮换后的旧令牌不再可用）
        String sid = sessionInfo.getSessionId();
        String refreshRedisKey = RedisInitKeyConfig.REFRESH_TOKEN.getKey() + ":" + sid;
        Object storedRefresh = redisTemplate.opsForValue().get(refreshRedisKey);
        // Only the latest refresh token for the session matches, since each refresh overwrites
        // this key; an earlier token, or one whose key expired or was removed by logout, gets 401.
        if (storedRefresh == null || !refreshTokenStr.equals(storedRefresh.toString())) {
            throw new BusinessException(401, "会话已失效，请重新登录");
        }

        // 4. 校验用户仍存在
        UserEntity user = userMapper.selectById(sessionInfo.getUserId());
        if (user == null) {
            throw new BusinessException(401, "刷新token失败，用户不存在");
        }
        log.info("用户ID: {}, 用户名: {} 正在刷新JWT令牌", user.getId(), user.getUsername());

        // 5. 计算过期时间
        long accessExpireSec = jwtUtils.getAccessTokenExpireSeconds();
        long refreshExpireSec = jwtUtils.getRefreshTokenExpireSeconds();

        // 6. 生成新的 access_token + refresh_token
        String newAccessToken = jwtUtils.createAccessToken(sessionInfoJson, false);
        // Both new tokens are signed over the original subject, so session id, loginTime and
        // loginType carry over unchanged; only the tokens and key TTLs are renewed.
        String newRefreshToken = jwtUtils.createRefreshToken(sessionInfoJson, true);

        // 7. 写 Redis（覆盖）
        redisTemplate.opsForValue().set(
                RedisInitKeyConfig.ACCESS_TOKEN.getKey() + ":" + sid,
                newAccessToken,
                Duration.ofSeconds(accessExpireSec)
        );
        // Overwriting the refresh key is what makes the presented token fail the equality check on
        // any later refresh.
        redisTemplate.opsForValue().set(
                RedisInitKeyConfig.REFRESH_TOKEN.getKey() + ":" + sid,
                newRefreshToken,
                Duration.ofSeconds(refreshExpireSec)
        );

        // The last argument is the access-token lifetime in seconds.
        return new LoginResponse(newAccessToken, newRefreshToken, "bearer", accessExpireSec);
    }

    // ==================== 退出登录 ====================

    /**
     * 退出登录（删除 Redis 中的双令牌）
     *
     * @param tokenStr Bearer Token 字符串（可带 Bearer 前缀）
     * @return 是否登出成功
     */
    public boolean logout(String tokenStr) {
        // Blank input, an unparseable token, a blank subject, bad session JSON, a blank session id
        // or a Redis error all return false instead of throwing.
        if (StrUtil.isBlank(tokenStr)) {
            return false;
        }

        // 去掉 Bearer 前缀
        String token = tokenStr;
        // Only the exact 'Bearer ' or 'bearer ' prefix, 7 characters, is stripped: 'Bearer
        // abc.def' becomes 'abc.def'; other casings go to the parser unchanged.
        if (token.startsWith("Bearer ") || token.startsWith("bearer ")) {
            token = token.substring(7);
        }

        // 从 JWT 中提取 session 信息（token 过期也尝试获取 sub 用于清理 Redis）
        String sessionInfoJson;
            // ExpiredJwtException is caught before the general Exception so an expired token still
            // yields its claims and its session keys can be cleared; any other parse error returns
            // false.
            try {
                sessionInfoJson = jwtUtils.getSub(token);
            } catch (ExpiredJwtException e) {
                // 即使 token 过期，也从过期 token 中提取 session 信息用于清理
                sessionInfoJson = e.getClaims().getSubject();
                log.info("退出登录-token已过期，从过期token中提取session信息用于清理");
            } catch (Exception e) {
                log.warn("退出登录-解析token失败: {}", e.getMessage());
                return false;
            }

        if (StrUtil.isBlank(sessionInfoJson)) {
            return false;
        }

        SessionInfo sessionInfo;
        try {
            sessionInfo = SessionInfo.fromJson(sessionInfoJson);
        } catch (Exception e) {
            log.warn("退出登录-解析sessionInfo失败: {}", e.getMessage());
            return false;
        }

        // No token-type check is made, so either the access or the refresh token of a session
        // removes both keys.
        String sessionId = sessionInfo.getSessionId();
        if (StrUtil.isBlank(sessionId)) {
            return false;
        }

        // 删除 Redis 中的双令牌
        try {
            // Deleting a key that is already gone does not throw, so a second logout for the same
            // session still returns true.
            redisTemplate.delete(RedisInitKeyConfig.ACCESS_TOKEN.getKey() + ":" + sessionId);
            redisTemplate.delete(RedisInitKeyConfig.REFRESH_TOKEN.getKey() + ":" + sessionId);
            log.info("用户退出登录成功,会话编号:{}", sessionId);
            return true;
        } catch (Exception e) {
            log.warn("退出登录-Redis删除失败: {}", e.getMessage());
            return false;
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 生成 JWT 双令牌并写入 Redis
     */
    private LoginResponse createTokensAndStore(UserEntity user, String loginType, String ip, String userAgent) {
        // 1. 构建会话信息
        String sessionId = UUID.randomUUID().toString();

        // 通过 hutool 解析 User-Agent 获取 OS 和浏览器信息
        String os = "";
        String browser = "";
        // OS and browser stay empty strings when the header is blank or the hutool parse throws;
        // the failure is logged only at debug level.
        if (StrUtil.isNotBlank(userAgent)) {
            try {
                UserAgent ua = UserAgentUtil.parse(userAgent);
                os = ua.getOs() != null ? ua.getOs().getName() : "";
                browser = ua.getBrowser() != null ? ua.getBrowser().getName() : "";
            } catch (Exception e) {
                log.debug("User-Agent 解析失败: {}", e.getMessage());
            }
        }

        // IP 为空时使用本机地址
        String resolvedIp = StrUtil.blankToDefault(ip, "127.0.0.1");

        // 登录位置暂为空
        String location = "";

        // The new random session id gives each login its own Redis keys, so earlier sessions of
        // the same user stay usable. loginTime is the lastLogin the caller just set, formatted as
        // ISO local date-time without offset, with the current time used only when lastLogin is
        // null.
        SessionInfo sessionInfo = SessionInfo.builder()
                .sessionId(sessionId)
                .userId(user.getId())
                .name(user.getName())
                .userName(user.getUsername())
                .ipaddr(resolvedIp)
                .loginLocation(location)
                .os(os)
                .browser(browser)
                .loginTime(user.getLastLogin() != null
                        ? user.getLastLogin().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                        : OffsetDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                .loginType(loginType)
                .tenantId(user.getTenantId())
                .build();

        // This JSON is the whole JWT subject, which refreshToken and logout parse back with
        // SessionInfo.fromJson.
        String sessionInfoJson = sessionInfo.toJson();

        // 2. 记录 JWT 生成日志
        log.info("用户ID: {}, 用户名: {} 正在生成JWT令牌", user.getId(), user.getUsername());

        // 3. 读取 token 过期时间
        long accessExpireSec = jwtUtils.getAccessTokenExpireSeconds();
        long refreshExpireSec = jwtUtils.getRefreshTokenExpireSeconds();

        // 4. 生成 Token
        String accessToken = jwtUtils.createAccessToken(sessionInfoJson, false);
        String refreshToken = jwtUtils.createRefreshToken(sessionInfoJson, true);

        // 5. 写入 Redis
        redisTemplate.opsForValue().set(
                RedisInitKeyConfig.ACCESS_TOKEN.getKey() + ":" + sessionId,
                accessToken,
                Duration.ofSeconds(accessExpireSec)
        );
        // The two keys get separate TTLs from JwtUtils, so the access key lapses first whenever
        // its lifetime is shorter.
        redisTemplate.opsForValue().set(
                RedisInitKeyConfig.REFRESH_TOKEN.getKey() + ":" + sessionId,
                refreshToken,
                Duration.ofSeconds(refreshExpireSec)
        );

        return new LoginResponse(accessToken, refreshToken, "bearer", accessExpireSec);
    }

    /**
     * 根据用户名查找用户
     */
    private UserEntity findUserByUsername(String username) {
        // Exact username match; returns null when no row matches, and MyBatis-Plus selectOne fails
        // if several rows do.
        return userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                .eq(UserEntity::getUsername, username));
    }
}
