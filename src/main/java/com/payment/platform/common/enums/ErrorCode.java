/*
 * Pairs a numeric code with a Chinese message for each success or error outcome, read through
 * getCode and getMsg. Codes are not unique. OK is 0 while SUCCESS is 200, and all six AUTH_*
 * constants share 10401. A code therefore cannot be mapped back to one constant, so callers that
 * must tell cases apart have to compare constants rather than codes. The section headers only
 * group the values; nothing enforces the listed ranges.
 */
package com.payment.platform.common.enums;

public enum ErrorCode {
    // ==================== 成功/通用 ====================
    OK(0, "成功"),
    /**
     * From here on, codes follow HTTP status numbers. BAD_REQUEST and PARAM_ERR have the same
     * message but carry 400 and 4103.
     */
    SUCCESS(200, "操作成功"),
    ERROR(1, "请求错误"),
    BAD_REQUEST(400, "参数错误"),
    UNAUTHORIZED(401, "未授权"),
    FORBIDDEN(403, "访问受限"),
    NOT_FOUND(404, "资源不存在"),
    CONFLICT(409, "资源冲突"),
    TOO_MANY_REQUESTS(429, "请求过于频繁"),
    INTERNAL_SERVER_ERROR(500, "服务器内部错误"),

    // ==================== 认证/令牌 (10401) ====================
    AUTH_FAILED(10401, "认证已失效"),
    /**
     * Same code as AUTH_FAILED; only the message tells these auth cases apart.
     */
    AUTH_NOT_EXIST(10401, "认证不存在,请重新登录"),
    AUTH_INVALID(10401, "无效认证,请重新登录"),
    AUTH_EXPIRED(10401, "认证已过期,请重新登录"),
    AUTH_TOKEN_INVALID(10401, "token已失效,请重新登录"),
    AUTH_ILLEGAL(10401, "非法凭证"),

    // ==================== 数据 (4003-4004) ====================
    DATA_EXIST(4003, "数据已存在"),
    DATA_ERR(4004, "数据错误"),

    // ==================== 输入 (4103) ====================
    PARAM_ERR(4103, "参数错误"),

    // ==================== IO (4302) ====================
    IO_ERR(4302, "IO错误"),

    // ==================== 其他 (4500-4559) ====================
    SERVER_ERR(4500, "服务错误"),
    /**
     * Code 4502 means timeout here, unrelated to HTTP 502.
     */
    UNKNOWN_ERR(4501, "未知错误"),
    TIMEOUT(4502, "请求超时"),
    RATE_LIMIT_EXCEEDED(4503, "访问频率超限"),
    INVALID_TOKEN(4504, "无效令牌"),
    EXPIRED_TOKEN(4505, "令牌过期"),
    INVALID_CREDENTIALS(4506, "无效凭证"),
    INVALID_OPERATION(4511, "操作错误"),
    INVALID_PERMISSION(4512, "权限错误"),
    INVALID_ACCESS(4525, "访问错误"),
    INVALID_SECURITY(4526, "安全错误"),
    INVALID_NETWORK(4527, "网络错误"),
    INVALID_DATABASE(4528, "数据库错误"),
    INVALID_CACHE(4529, "缓存错误"),
    INVALID_LOCK(4531, "锁错误"),
    INVALID_TRANSACTION(4532, "事务错误"),
    INVALID_SERVICE(4553, "服务错误"),
    INVALID_USER(4557, "用户错误"),
    INVALID_ROLE(4559, "角色错误"),

    // ==================== 自定义 (40006) ====================
    PERMISSION_DENIED(40006, "权限不足");

    /**
     * Both fields are set once in the constructor and never change.
     */
    private final int code;
    private final String msg;

    ErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
