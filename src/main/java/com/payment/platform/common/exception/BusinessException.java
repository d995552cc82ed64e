/*
 * Unchecked error that carries a numeric code with its message. The one-argument form uses 400,
 * and GlobalExceptionHandler copies both into the Result.
 */
package com.payment.platform.common.exception;

import lombok.Getter;

/**
 * 业务异常，由全局异常处理器转换为 {@code Result} 响应
 */
@Getter
public class BusinessException extends RuntimeException {

    private final int code;

    public BusinessException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public BusinessException(String msg) {
        this(400, msg);
    }
}
