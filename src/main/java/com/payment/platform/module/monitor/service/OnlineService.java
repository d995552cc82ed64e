/*
 * Lists and ends login sessions whose tokens are stored in Redis under the ACCESS_TOKEN and
 * REFRESH_TOKEN prefixes, each suffixed by the session id. The listing reads each access token
 * value, parses it as a JWT through JwtUtils and takes the session details from the JSON held in
 * its subject, then filters, sorts newest first and pages in memory. The total reruns the same
 * listing as one unlimited page, and kicking out or clearing deletes the token keys directly.
 */
package com.payment.platform.module.monitor.service;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.payment.platform.common.enums.RedisInitKeyConfig;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.utils.JwtUtils;
import com.payment.platform.module.monitor.dto.OnlineUserVO;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 在线用户管理服务
 *
 * 功能：
 * 1. 获取在线用户列表（扫描 Redis 中的 Token 键，解析 JWT payload）
 * 2. 在线用户总数统计
 * 3. 踢人下线（删除 Redis 中的 Access Token + Refresh Token）
 * 4. 全部下线（清空所有在线状态）
 *
 * 在线用户信息来源：
 * - Token subject 中存储的 session 对象（含 IP、地点、OS 等详细信息）
 * - 缺少登录时间时使用 Token 的签发时间
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OnlineService {

    private final RedisTemplate<String, Object> redisTemplate;
    /**
     * Used only to parse the token strings read from Redis.
     */
    private final JwtUtils jwtUtils;

    /**
     * 获取在线用户列表（分页 + 条件过滤）
     *
     * @param pageNo   页码（从 1 开始）
     * @param pageSize 每页条数
     * @param username 用户名（模糊搜索）
     * @param ip       IP 地址（模糊搜索）
     * @return 分页后的在线用户列表
     */
    public List<OnlineUserVO> getOnlineList(int pageNo, int pageSize, String username, String ip) {
        // Every access-token key is scanned; a session shows as online for as long as this key
        // exists.
        Set<String> tokenKeys = redisTemplate.keys(RedisInitKeyConfig.ACCESS_TOKEN.getKey() + ":*");
        if (tokenKeys == null || tokenKeys.isEmpty()) {
            return List.of();
        }

        List<OnlineUserVO> allUsers = new ArrayList<>();
        for (String key : tokenKeys) {
            try {
                Object tokenObj = redisTemplate.opsForValue().get(key);
                // A key that expired between the scan and this read yields null and is skipped.
                if (tokenObj == null) continue;

                String token = tokenObj.toString();
                // An expired access JWT still counts while its Redis key lives (sliding expiry).
                Claims claims;
                try {
                    claims = jwtUtils.parseToken(token);
                } catch (ExpiredJwtException e) {
                    // The expiry exception carries the parsed claims, so they are used as is; any
                    // other parse error falls to the outer catch and the key is skipped.
                    claims = e.getClaims();
                }

                String sub = claims.getSubject();
                // The subject holds the session as JSON; a subject that is not a JSON object
                // throws and the key is skipped.
                JSONObject session = JSONUtil.parseObj(sub);

                OnlineUserVO vo = new OnlineUserVO();
                vo.setSessionId(session.getStr("session_id"));
                // Absent fields get placeholder defaults, so username and ip are non-null for the
                // filters below.
                vo.setUsername(session.getStr("user_name", "未知用户"));
                vo.setIp(session.getStr("ipaddr", "--"));
                vo.setLocation(session.getStr("login_location", "--"));
                vo.setOs(session.getStr("os", "--"));
                vo.setBrowser(session.getStr("browser", "--"));

                String loginTimeStr = session.getStr("login_time");
                if (loginTimeStr != null && !loginTimeStr.isBlank()) {
                    // Parsed as an ISO local date-time with no zone; any other format throws and
                    // drops this session from the list.
                    vo.setLoginTime(LocalDateTime.parse(loginTimeStr));
                } else {
                    // Falls back to the issue time in the server's default zone; a token without
                    // an issue time throws and is skipped.
                    Instant iat = claims.getIssuedAt().toInstant();
                    vo.setLoginTime(LocalDateTime.ofInstant(iat, ZoneId.systemDefault()));
                }

                if (username != null && !username.isEmpty()) {
                    // Username matches case-insensitively by substring, e.g. filter "ADM" matches
                    // "admin".
                    if (!vo.getUsername().toLowerCase().contains(username.toLowerCase())) {
                        continue;
                    }
                }
                if (ip != null && !ip.isEmpty()) {
                    if (!vo.getIp().contains(ip)) {
                        continue;
                    }
                }

                allUsers.add(vo);
            } catch (Exception e) {
                // Failures are logged only at debug level, so unreadable tokens silently drop out
                // of both the list and the total.
                log.debug("解析在线用户 Token 失败: key={}, {}", key, e.getMessage());
            }
        }

        // Newest login first; sessions with no login time go last.
        allUsers.sort(Comparator.comparing(OnlineUserVO::getLoginTime,
                        Comparator.nullsLast(Comparator.reverseOrder())));

        // pageNo starts at 1; e.g. 25 users with pageSize 10 give indexes 10..20 for page 2 and
        // 20..25 for page 3, while page 4 starts at 25 and returns empty.
        int fromIndex = Math.min((pageNo - 1) * pageSize, allUsers.size());
        int toIndex = Math.min(pageNo * pageSize, allUsers.size());

        if (fromIndex >= allUsers.size()) {
            return List.of();
        }

        // Returns a view of the local list holding at most pageSize entries.
        return allUsers.subList(fromIndex, toIndex);
    }

    /**
     * 获取在线用户总数（与列表相同的过滤条件）
     *
     * @return 符合条件的在线用户数量
     */
    public long getOnlineTotal(String username, String ip) {
        // Page 1 with size Integer.MAX_VALUE gives indexes 0 and the full size, so this counts
        // every match; it rescans Redis on each call.
        return getOnlineList(1, Integer.MAX_VALUE, username, ip).size();
    }

    /**
     * 踢人下线
     *
     * @param sessionId 会话 ID
     */
    public void kickOut(String sessionId) {
        try {
            // Both tokens are keyed by the same session id; deleting a key that does not exist is
            // not an error.
            redisTemplate.delete(RedisInitKeyConfig.ACCESS_TOKEN.getKey() + ":" + sessionId);
            redisTemplate.delete(RedisInitKeyConfig.REFRESH_TOKEN.getKey() + ":" + sessionId);
        } catch (Exception e) {
            throw new BusinessException(500, "强制下线失败: " + e.getMessage());
        }
    }

    /**
     * 全部下线
     */
    public void clearAll() {
        try {
            // Access keys are removed before refresh keys; each set is deleted only when
            // non-empty, and any Redis failure is wrapped as a 500 business error.
            Set<String> accessKeys = redisTemplate.keys(RedisInitKeyConfig.ACCESS_TOKEN.getKey() + ":*");
            if (accessKeys != null && !accessKeys.isEmpty()) {
                redisTemplate.delete(accessKeys);
            }
            Set<String> refreshKeys = redisTemplate.keys(RedisInitKeyConfig.REFRESH_TOKEN.getKey() + ":*");
            if (refreshKeys != null && !refreshKeys.isEmpty()) {
                redisTemplate.delete(refreshKeys);
            }
        } catch (Exception e) {
            throw new BusinessException(500, "全部下线失败: " + e.getMessage());
        }
    }
}
