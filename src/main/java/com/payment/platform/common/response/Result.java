/*
 * Each factory method fills code, msg and data in one step. ok uses 200 with the fixed message
 * 操作成功 and fail(msg) uses 500, while badRequest and unauthorized use 400 and 401.
 */
package com.payment.platform.common.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一响应体
 *
 * <p>code 为业务状态码（200 表示成功），msg 为提示信息，data 为业务数据。</p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {

    /** 成功状态码 */
    public static final int SUCCESS_CODE = 200;

    private int code;

    private String msg;

    private T data;

    /**
     * Generic, so it fits any Result<T> return type, including Result<Void>.
     */
    public static <T> Result<T> ok() {
        return new Result<>(SUCCESS_CODE, "操作成功", null);
    }

    public static <T> Result<T> ok(T data) {
        return new Result<>(SUCCESS_CODE, "操作成功", data);
    }

    public static <T> Result<T> fail(String msg) {
        return new Result<>(500, msg, null);
    }

    public static <T> Result<T> fail(int code, String msg) {
        return new Result<>(code, msg, null);
    }

    /**
     * Same effect as fail(code, msg): code and msg as given, with null data.
     */
    public static <T> Result<T> of(int code, String msg) {
        return new Result<>(code, msg, null);
    }

    public static <T> Result<T> badRequest(String msg) {
        return new Result<>(400, msg, null);
    }

    public static <T> Result<T> unauthorized(String msg) {
        return new Result<>(401, msg, null);
    }
}
