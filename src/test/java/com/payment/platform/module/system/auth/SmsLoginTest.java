/*
 * Integration tests for SMS login. A user row is inserted by JDBC, then sms-code asks the server
 * to send a code. The code is read back from the parameters that ALIPAY.lastSmsParam returns for
 * that mobile, and login/sms exchanges mobile plus code for tokens. The tests cover single use of
 * a code, a wrong code, and a user whose pay_employee row has a status that is refused.
 */
package com.payment.platform.module.system.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 短信验证码登录：验证码经 AliyunSmsSender 发到短信替身，再凭验证码登录。
 */
class SmsLoginTest extends IntegrationTestBase {

    /**
     * Mobile is 139 followed by the last eight digits of nanoTime, zero-padded by %08d. For
     * example, 1234567890123 % 100000000 = 67890123 gives 13967890123. A null status means no
     * pay_employee row is added.
     */
    private String newUser(String status) {
        String mobile = "139" + String.format("%08d", System.nanoTime() % 100_000_000L);
        jdbc.update("INSERT INTO sys_user (username, password, name, mobile, status, tenant_id, is_superuser) "
                + "VALUES (?, 'x', '短信用户', ?, '0', 1, FALSE)", "sms" + mobile, mobile);
        if (status != null) {
            // The id is looked up by mobile, so two rows with the same mobile would make
            // queryForObject throw.
            Long userId = jdbc.queryForObject("SELECT id FROM sys_user WHERE mobile = ?", Long.class, mobile);
            jdbc.update("INSERT INTO pay_employee (tenant_id, enterprise_id, employee_id, status, user_id) "
                    + "VALUES (1, 'E-SMS', ?, ?, ?)", "EMP" + mobile, status, userId);
        }
        return mobile;
    }

    private String sendCode(String mobile) throws Exception {
        JsonNode sent = call(post("/system/auth/sms-code").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("mobile", mobile))));
        assertEquals(200, sent.path("code").asInt(), sent.toString());
        // The recorded parameters are a JSON string whose code field holds the verification code.
        return objectMapper.readTree(ALIPAY.lastSmsParam(mobile)).path("code").asText();
    }

    private JsonNode login(String mobile, String code) throws Exception {
        return call(post("/system/auth/login/sms").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("mobile", mobile, "code", code))));
    }

    @Test
    void codeSentThroughStandInLogsInOnce() throws Exception {
        String mobile = newUser(null);
        String code = sendCode(mobile);
        JsonNode ok = login(mobile, code);
        assertEquals(200, ok.path("code").asInt(), ok.toString());
        assertFalse(ok.path("data").path("access_token").asText().isEmpty());
        // Sending the same code a second time gets 400.
        assertEquals(400, login(mobile, code).path("code").asInt(), "a used code is refused");
    }

    @Test
    void wrongCodeIsRefused() throws Exception {
        String mobile = newUser(null);
        String code = sendCode(mobile);
        // Picks 000000 unless that is the real code, so the guess is always wrong.
        assertEquals(400, login(mobile, code.equals("000000") ? "111111" : "000000").path("code").asInt());
    }

    @Test
    void inactiveEmployeeIsRefused() throws Exception {
        String mobile = newUser("EMPLOYEE_CREATE");
        // EMPLOYEE_CREATE gives 403, not 400: the code itself is valid, but the employee is
        // refused.
        assertEquals(403, login(mobile, sendCode(mobile)).path("code").asInt());
    }
}
