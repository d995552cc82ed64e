/*
 * Builds a stateless Spring Security chain with CSRF, form login and HTTP Basic turned off.
 * WHITE_LIST paths are open; every other request needs an authentication, which JwtAuthFilter or
 * TenantApiKeyAuthFilter must place in the context before UsernamePasswordAuthenticationFilter
 * runs. Unauthenticated and forbidden requests get JSON Result bodies with status 401 or 403. The
 * class also publishes CORS settings, a BCrypt password encoder and the AuthenticationManager.
 */
package com.payment.platform.core.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.response.Result;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity
@RequiredArgsConstructor
public class SecurityConfig {

    private final JwtAuthFilter jwtAuthFilter;

    private final TenantApiKeyAuthFilter apiKeyAuthFilter;

    private final ObjectMapper objectMapper;

    /**
     * permitAll only skips the authorization check. The JWT filter still runs on these paths, so
     * an invalid token sent to, for example, /system/auth/login still gets its 401.
     */
    private static final String[] WHITE_LIST = {
        "/system/auth/login", "/system/auth/login/mini", "/system/auth/login/sms",
        "/system/auth/sms-code", "/system/auth/captcha/get", "/system/auth/logout",
        "/system/auth/token/refresh", "/system/auth/auto-login", "/system/auth/auto-login/users",
        "/system/auth/auto-login/token",
        "/system/user/register", "/system/user/forget/password",
        "/system/user/current/info",
        "/system/param/info", "/system/notice/available",
        "/payment/notify/health",
        "/payment/notify/alipay",
        "/v3/api-docs/**", "/swagger-ui/**", "/swagger-ui.html", "/doc.html",
        "/webjars/**", "/static/**", "/favicon.ico"
    };

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http.csrf(csrf -> csrf.disable())
                .cors(cors -> cors.configurationSource(corsConfigurationSource()))
                .sessionManagement(
                        session ->
                                session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(
                        auth ->
                                auth.requestMatchers(WHITE_LIST)
                                        .permitAll()
                                        .anyRequest()
                                        .authenticated())
                .addFilterBefore(jwtAuthFilter, UsernamePasswordAuthenticationFilter.class)
                .addFilterBefore(apiKeyAuthFilter, UsernamePasswordAuthenticationFilter.class)
                .exceptionHandling(ex -> ex
                        .authenticationEntryPoint((req, res, e) -> writeJson(res, 401, "未登录或认证已失效"))
                        .accessDeniedHandler((req, res, e) -> writeJson(res, 403, "权限不足")))
                .formLogin(form -> form.disable())
                .httpBasic(httpBasic -> httpBasic.disable());

        return http.build();
    }

    /** 未认证/无权限时返回 JSON 的 Result，而非空响应体 */
    private void writeJson(HttpServletResponse response, int status, String msg) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The HTTP status doubles as the Result code here, whereas JwtAuthFilter sends ErrorCode
        // codes.
        response.getWriter().write(objectMapper.writeValueAsString(Result.of(status, msg)));
    }

    @Bean
    public CorsConfigurationSource corsConfigurationSource() {
        CorsConfiguration config = new CorsConfiguration();
        // Origin patterns are used because a literal "*" origin is not allowed together with
        // credentials; the pattern matches any origin and echoes it back.
        config.setAllowedOriginPatterns(List.of("*"));
        config.setAllowedMethods(List.of("*"));
        config.setAllowedHeaders(List.of("*"));
        config.setAllowCredentials(true);
        // Exposed so that browser scripts can read the X-Request-ID response header.
        config.setExposedHeaders(List.of("X-Request-ID"));

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", config);
        return source;
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Default BCrypt strength; stored hashes must be BCrypt for password checks to match.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration config)
            throws Exception {
        // Exposes the manager built by Spring Security's AuthenticationConfiguration as a bean for
        // injection.
        return config.getAuthenticationManager();
    }
}
