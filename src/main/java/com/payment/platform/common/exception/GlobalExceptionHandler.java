/*
 * Turns exceptions that escape controllers into Result bodies and chooses both the Result code and
 * the HTTP status. Spring picks the handler whose declared type is nearest the thrown exception,
 * so the catch-all sees only what the specific handlers miss. Business, validation and bad-request
 * failures reply with HTTP 200 and put the error in code. Access denial uses 403 for both.
 * Framework ErrorResponse exceptions keep their own status, and anything else gets HTTP 200 with
 * code 500.
 */
package com.payment.platform.common.exception;

import cn.hutool.core.util.StrUtil;

import com.payment.platform.common.response.Result;

import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.validation.BindException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理：业务异常、参数校验失败、权限不足统一转换为 {@link Result}
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BusinessException.class)
    public Result<Void> handleBusiness(BusinessException e) {
        return Result.fail(e.getCode(), e.getMessage());
    }

    @ExceptionHandler(BindException.class)
    public Result<Void> handleBind(BindException e) {
        // Each field error becomes its snake_case name plus its message, joined by "; ", so errors
        // on userName and email give "user_name: m1; email: m2". @Valid body failures also arrive
        // here, because their exception type extends BindException.
        String msg = e.getBindingResult().getFieldErrors().stream()
                .map(f -> StrUtil.toUnderlineCase(f.getField()) + ": " + f.getDefaultMessage())
                .collect(Collectors.joining("; "));
        return Result.badRequest(msg);
    }

    @ExceptionHandler({MissingServletRequestParameterException.class, HttpMessageNotReadableException.class,
            IllegalArgumentException.class})
    public Result<Void> handleBadRequest(Exception e) {
        return Result.badRequest(e.getMessage());
    }

    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ExceptionHandler({AccessDeniedException.class, AuthorizationDeniedException.class})
    public Result<Void> handleAccessDenied(Exception e) {
        return Result.fail(403, "权限不足");
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Result<Void>> handleOther(Exception e) {
        if (e instanceof ErrorResponse er) {
            // 框架已给出 HTTP 状态的异常（404、405 等）保留其状态
            int status = er.getStatusCode().value();
            return ResponseEntity.status(status).body(Result.fail(status, e.getMessage()));
        }
        log.error("未处理的异常", e);
        // The exception is logged with its stack trace, and its raw message goes into msg.
        return ResponseEntity.ok(Result.fail(500, e.getMessage()));
    }
}
