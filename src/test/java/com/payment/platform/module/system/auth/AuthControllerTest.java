/*
 * Integration tests for the authentication endpoints: captcha-guarded form login, JSON mini login,
 * logout, refresh-token rotation and one-time auto-login tokens. Each test sends requests through
 * the inherited call and mvc helpers. Most checks read the code field of the JSON reply, and some
 * read the raw HTTP status instead. The captcha test switches captchaEnable on through reflection
 * and reads each expected answer from Redis under captcha_codes:<key>, so a captcha/get call must
 * come before every login attempt. The finally block puts the flag back on the shared bean even
 * when an assertion fails.
 */
package com.payment.platform.module.system.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;
import com.payment.platform.module.system.auth.service.CaptchaService;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 认证接口：验证码登录、小程序登录、退出、刷新令牌、免登录
 */
class AuthControllerTest extends IntegrationTestBase {

    /**
     * The private captchaEnable field of this injected bean is flipped by reflection in the
     * captcha test.
     */
    @Autowired
    private CaptchaService captchaService;

    /**
     * Used only to read the captcha answer stored under captcha_codes:<key>, which the test cannot
     * read from the image.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Logs in through the JSON mini endpoint, which takes no captcha. The reply data carries
     * access_token, refresh_token and token_type, and several tests below use them.
     */
    private JsonNode loginMini(String username, String password) throws Exception {
        return call(post("/system/auth/login/mini").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", username, "password", password))));
    }

    /**
     * A code of 200 here means the access token is accepted, so tests use this call to check
     * whether a token is still live.
     */
    private JsonNode currentInfo(String accessToken) throws Exception {
        return call(get("/system/user/current/info").header("Authorization", "Bearer " + accessToken));
    }

    /**
     * Form-encoded PC login, always as ADMIN, with the captcha key from captcha/get and the answer
     * to check.
     */
    private JsonNode captchaLogin(String password, String key, String answer) throws Exception {
        return call(post("/system/auth/login").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .param("username", ADMIN).param("password", password).param("login_type", "PC端")
                .param("captcha_key", key).param("captcha", answer));
    }

    @Test
    void captchaLoginGivesTokensAndRefusesWrongCaptchaOrPassword() throws Exception {
        // Turns captcha checking on for the bean; the finally block switches it back off.
        ReflectionTestUtils.setField(captchaService, "captchaEnable", true);
        try {
            // Fetching a captcha stores its answer in Redis and returns the key plus a PNG data
            // URI.
            JsonNode captcha = call(get("/system/auth/captcha/get")).path("data");
            assertThat(captcha.path("img_base").asText()).startsWith("data:image/png;base64,");
            String key = captcha.path("key").asText();
            // Redis holds the answer as an Object; String.valueOf turns it into the text the form
            // expects.
            String answer = String.valueOf(redisTemplate.opsForValue().get("captcha_codes:" + key));

            // Appending 9 makes the answer one character longer than the stored one, so it can
            // never match.
            assertThat(captchaLogin(ADMIN_PASSWORD, key, answer + "9").path("code").asInt()).isEqualTo(400);
            // 验证码一次性：错误一次后即失效
            assertThat(captchaLogin(ADMIN_PASSWORD, key, answer).path("msg").asText()).isEqualTo("验证码已过期");

            // A fresh captcha is needed for each attempt because the previous key was used up.
            key = call(get("/system/auth/captcha/get")).path("data").path("key").asText();
            answer = String.valueOf(redisTemplate.opsForValue().get("captcha_codes:" + key));
            // The right captcha with a wrong password must still fail with 400.
            assertThat(captchaLogin("wrong-password", key, answer).path("code").asInt()).isEqualTo(400);

            key = call(get("/system/auth/captcha/get")).path("data").path("key").asText();
            answer = String.valueOf(redisTemplate.opsForValue().get("captcha_codes:" + key));
            JsonNode ok = captchaLogin(ADMIN_PASSWORD, key, answer);
            assertThat(ok.path("code").asInt()).isEqualTo(200);
            assertThat(ok.path("data").path("refresh_token").asText()).isNotBlank();
            // The issued access token must work on a protected endpoint.
            assertThat(currentInfo(ok.path("data").path("access_token").asText()).path("code").asInt())
                    .isEqualTo(200);

            // 未带验证码被拒绝
            JsonNode noCaptcha = call(post("/system/auth/login").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .param("username", ADMIN).param("password", ADMIN_PASSWORD).param("login_type", "PC端"));
            // Missing captcha parameters are refused while captchaEnable is on.
            assertThat(noCaptcha.path("code").asInt()).isEqualTo(400);
            // 来自文档页的 Referer 也不能免验证码
            assertThat(call(post("/system/auth/login").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .header("Referer", "http://localhost/swagger-ui/index.html").param("username", ADMIN)
                    .param("password", ADMIN_PASSWORD).param("login_type", "PC端")).path("code").asInt()).isEqualTo(400);
        } finally {
            // Restored even if an assertion above throws.
            ReflectionTestUtils.setField(captchaService, "captchaEnable", false);
        }
    }

    @Test
    void miniLoginRefusesWrongPasswordAndUnknownUser() throws Exception {
        // Wrong password and an unknown username, made unique with nanoTime, both answer 400, so
        // the code does not tell the two cases apart.
        assertThat(loginMini(ADMIN, "wrong-password").path("code").asInt()).isEqualTo(400);
        assertThat(loginMini("nobody" + System.nanoTime(), "x").path("code").asInt()).isEqualTo(400);
        assertThat(loginMini(ADMIN, ADMIN_PASSWORD).path("data").path("token_type").asText()).isEqualTo("bearer");
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        // Logout takes the token in the JSON body with its Bearer prefix, not in the Authorization
        // header.
        String access = loginMini(ADMIN, ADMIN_PASSWORD).path("data").path("access_token").asText();
        assertThat(currentInfo(access).path("code").asInt()).isEqualTo(200);

        JsonNode out = call(post("/system/auth/logout").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("token", "Bearer " + access))));
        assertThat(out.path("code").asInt()).isEqualTo(200);

        // mvc.perform reads the raw HTTP status, which must be 401 here, rather than the code in
        // the JSON reply.
        int status = mvc.perform(get("/system/user/list").header("Authorization", "Bearer " + access))
                .andReturn().getResponse().getStatus();
        assertThat(status).isEqualTo(401);
        // current/info only has to refuse the token; its exact code is not fixed here.
        assertThat(currentInfo(access).path("code").asInt()).isNotEqualTo(200);
    }

    @Test
    void refreshGivesNewPairAndRefreshTokenIsNoAccessToken() throws Exception {
        JsonNode pair = loginMini(ADMIN, ADMIN_PASSWORD).path("data");
        String refresh = pair.path("refresh_token").asText();
        Thread.sleep(1000); // 令牌签发时间以秒计，隔一秒刷新才得到不同的新令牌

        // Refresh takes refresh_token in a JSON body and returns a new token pair in data.
        JsonNode renewed = call(post("/system/auth/token/refresh").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("refresh_token", refresh))));
        assertThat(renewed.path("code").asInt()).isEqualTo(200);
        assertThat(currentInfo(renewed.path("data").path("access_token").asText()).path("code").asInt())
                .isEqualTo(200);

        // 轮换后旧的刷新令牌失效
        assertThat(call(post("/system/auth/token/refresh").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("refresh_token", refresh)))).path("code").asInt()).isEqualTo(401);

        // 刷新令牌不能当访问令牌用
        int status = mvc.perform(get("/system/user/list").header("Authorization", "Bearer " + refresh))
                .andReturn().getResponse().getStatus();
        // A refresh token sent in the Authorization header gets HTTP 401, so the two token kinds
        // are kept apart.
        assertThat(status).isEqualTo(401);
        // 访问令牌不能用来刷新
        JsonNode refused = call(post("/system/auth/token/refresh").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("refresh_token", pair.path("access_token").asText()))));
        // The reverse also fails: an access token sent to refresh gets code 401, not 400.
        assertThat(refused.path("code").asInt()).isEqualTo(401);
    }

    @Test
    void autoLoginWithOneTimeToken() throws Exception {
        // The candidate users for auto-login must include ADMIN.
        JsonNode users = call(get("/system/auth/auto-login/users")).path("data");
        assertThat(users.findValuesAsText("username")).contains(ADMIN);

        // user_id 1 is taken to be ADMIN, which the assertion on the returned user confirms.
        JsonNode created = call(post("/system/auth/auto-login/token").param("user_id", "1")).path("data");
        String token = created.path("token").asText();
        assertThat(created.path("user").path("username").asText()).isEqualTo(ADMIN);

        // Exchanging the token gives an access token whose current/info reply names ADMIN.
        JsonNode login = call(post("/system/auth/auto-login").param("token", token));
        assertThat(login.path("code").asInt()).isEqualTo(200);
        assertThat(currentInfo(login.path("data").path("access_token").asText()).path("data").path("username")
                .asText()).isEqualTo(ADMIN);

        // 一次性：再用被拒绝
        assertThat(call(post("/system/auth/auto-login").param("token", token)).path("code").asInt()).isEqualTo(400);
    }
}
