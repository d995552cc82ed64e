/*
 * Serves the authentication endpoints under /system/auth: password, mini-program, SMS and
 * auto-login logins, token refresh, logout, and issuing captchas and SMS codes. Most handlers
 * check the required fields first and return Result.fail with 400 when one is blank, then call the
 * matching service. Every login path and the refresh path also collects the client IP through
 * getClientIp and the User-Agent header and passes both on. Auto-login takes two calls: one gets a
 * token for a user id, and a second exchanges that token for a login.
 */
package com.payment.platform.module.system.auth.controller;

import cn.hutool.core.util.StrUtil;

import com.payment.platform.common.response.Result;
import com.payment.platform.module.system.auth.dto.LoginRequest;
import com.payment.platform.module.system.auth.dto.LoginResponse;
import com.payment.platform.module.system.auth.service.AuthService;
import com.payment.platform.module.system.auth.service.AutoLoginService;
import com.payment.platform.module.system.auth.service.CaptchaService;
import com.payment.platform.module.system.auth.service.SmsCodeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 认证控制器
 */
@Slf4j
@RequiredArgsConstructor
@Tag(name = "认证管理")
@RestController
@RequestMapping("/system/auth")
public class AuthController {

  private final AuthService authService;
  private final CaptchaService captchaService;
  private final AutoLoginService autoLoginService;
  private final SmsCodeService smsCodeService;

  /** 用户登录（用户名+密码） */
  @Operation(summary = "用户登录（用户名+密码）")
  @PostMapping(
      value = "/login",
      consumes = {
        "multipart/form-data",
        "application/x-www-form-urlencoded",
        "application/json"
      })
  public Result<LoginResponse> login(
      @RequestParam String username,
      @RequestParam String password,
      @RequestParam(required = false) String captcha_key,
      @RequestParam(required = false) String captcha,
      @RequestParam(required = false) String login_type,
      @RequestParam(required = false) Boolean remember,
      HttpServletRequest httpRequest) {
    // 验证码验证（Referer 由客户端任意填写，不作为免验证码的依据）
    if (captchaService.isEnabled()) {
      // Both the key and the answer must be present. Checking for blanks first means verify is
      // never called with missing input.
      if (StrUtil.isBlank(captcha_key)
          || StrUtil.isBlank(captcha)) {
        return Result.fail(400, "验证码不能为空");
      }
      // verify returns null on success, and any other value is an error message sent back as a
      // 400.
      String verifyError = captchaService.verify(captcha_key, captcha);
      if (verifyError != null) {
        return Result.fail(400, verifyError);
      }
    }

    // The request carries only username, password and login type.
    LoginRequest request = new LoginRequest();
    request.setUsername(username);
    request.setPassword(password);
    request.setLoginType(login_type);

    String ip = getClientIp(httpRequest);
    String userAgent = httpRequest.getHeader("User-Agent");

    // The success log runs only after the service returns, so a failure thrown by the service is
    // not logged here.
    LoginResponse resp = authService.login(request, ip, userAgent);
    log.info("用户{}登录成功", request.getUsername());
    return Result.ok(resp);
  }

  /** 小程序登录 */
  @Operation(summary = "小程序登录")
  @PostMapping("/login/mini")
  public Result<LoginResponse> loginMini(
      @RequestBody LoginRequest request, HttpServletRequest httpRequest) {
    String ip = getClientIp(httpRequest);
    String userAgent = httpRequest.getHeader("User-Agent");
    LoginResponse resp = authService.loginMini(request, ip, userAgent);
    log.info("用户{}小程序登录成功", request.getUsername());
    return Result.ok(resp);
  }

  /** 短信验证码登录 */
  @Operation(summary = "短信验证码登录")
  @PostMapping("/login/sms")
  public Result<LoginResponse> smsLogin(
      @RequestBody Map<String, String> body, HttpServletRequest httpRequest) {
    String mobile = body.get("mobile");
    String code = body.get("code");
    String templateName = body.getOrDefault("template_name", "login");

    // The mobile number is checked before the code, so when both are blank the client sees the
    // mobile error.
    if (StrUtil.isBlank(mobile)) {
      return Result.fail(400, "手机号不能为空");
    }
    if (StrUtil.isBlank(code)) {
      return Result.fail(400, "验证码不能为空");
    }

    String ip = getClientIp(httpRequest);
    String userAgent = httpRequest.getHeader("User-Agent");
    LoginResponse resp = authService.loginSms(mobile, code, ip, userAgent);
    log.info("用户{}短信登录成功", mobile);
    return Result.ok(resp);
  }

  /** 获取登录验证码 */
  @Operation(summary = "获取登录验证码")
  @GetMapping("/captcha/get")
  public Result<Map<String, Object>> getCaptcha() {
    return Result.ok(captchaService.getCaptcha());
  }

  /** 退出登录 */
  @Operation(summary = "退出登录")
  @PostMapping("/logout")
  public Result<Void> logout(@RequestBody Map<String, String> body) {
    String token = body.get("token");
    if (StrUtil.isBlank(token)) {
      return Result.fail(400, "token不能为空");
    }
    // A false result from the service is reported as 500, not as a client error.
    boolean ok = authService.logout(token);
    return ok ? Result.ok() : Result.fail(500, "退出失败");
  }

  /** 刷新令牌 */
  @Operation(summary = "刷新令牌")
  @PostMapping("/token/refresh")
  public Result<LoginResponse> refreshToken(
      @RequestBody Map<String, String> body, HttpServletRequest httpRequest) {
    String refreshToken = body.get("refresh_token");
    // A missing key and a blank value both produce the same 400.
    if (StrUtil.isBlank(refreshToken)) {
      return Result.fail(400, "refresh_token不能为空");
    }
    String ip = getClientIp(httpRequest);
    String userAgent = httpRequest.getHeader("User-Agent");
    LoginResponse resp = authService.refreshToken(refreshToken, ip, userAgent);
    log.info("刷新token成功");
    return Result.ok(resp);
  }

  /** 免登录用户列表 */
  @Operation(summary = "免登录用户列表")
  @GetMapping("/auto-login/users")
  public Result<List<?>> getAutoLoginUsers() {
    return Result.ok(autoLoginService.getAutoLoginUsers());
  }

  /** 获取免登录Token */
  @Operation(summary = "获取免登录Token")
  @PostMapping("/auto-login/token")
  public Result<?> getAutoLoginToken(@RequestParam(name = "user_id") Long userId) {
    // Passes the result of createAutoLoginToken straight into the response; this token is what the
    // /auto-login endpoint takes.
    return Result.ok(autoLoginService.createAutoLoginToken(userId));
  }

  /** 免登录 */
  @Operation(summary = "免登录")
  @PostMapping("/auto-login")
  public Result<LoginResponse> autoLogin(
      @RequestParam String token, HttpServletRequest httpRequest) {
    String ip = getClientIp(httpRequest);
    String userAgent = httpRequest.getHeader("User-Agent");
    // The token is exchanged for a LoginResponse using the same IP and User-Agent context as the
    // other login paths.
    LoginResponse resp = autoLoginService.autoLogin(token, ip, userAgent);
    log.info("用户免登录成功");
    return Result.ok(resp);
  }

  /** 发送短信验证码 */
  @Operation(summary = "发送短信验证码")
  @PostMapping("/sms-code")
  public Result<Void> sendSmsCode(@RequestBody Map<String, String> body) {
    String mobile = body.get("mobile");
    // getOrDefault gives "login" only when the key is absent. A body with "template_name": null
    // passes null on to sendCode.
    String templateName = body.getOrDefault("template_name", "login");
    if (StrUtil.isBlank(mobile)) {
      return Result.fail(400, "手机号不能为空");
    }
    smsCodeService.sendCode(templateName, mobile);
    return Result.ok();
  }

  private String getClientIp(HttpServletRequest request) {
    String xForwardedFor = request.getHeader("X-Forwarded-For");
    if (StrUtil.isNotBlank(xForwardedFor)) {
      return xForwardedFor.split(",")[0].trim();
    }
    String xRealIp = request.getHeader("X-Real-IP");
    if (StrUtil.isNotBlank(xRealIp)) {
      return xRealIp.trim();
    }
    return request.getRemoteAddr();
  }
}
