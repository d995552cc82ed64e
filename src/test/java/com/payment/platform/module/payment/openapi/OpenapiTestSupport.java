/*
 * Supports open API tests with signed merchant calls, fixtures written straight into the database,
 * and a local HTTP receiver for callbacks. Fixtures chain as newTenantId, then newKey, then
 * newAccount, giving each test its own tenant, API key, enterprise and account book. signed builds
 * the HMAC signature with sign and posts through signedCall. One static receiver, started on first
 * use, serves every test; each callbackUrl has a unique path, and CALLBACKS keeps one queue per
 * path, so a test only reads its own callbacks.
 */
package com.payment.platform.module.payment.openapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.http.MediaType;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 开放接口测试支持：以商户身份签名调用、为独立租户准备 API Key / 企业 / 资金专户，以及 127.0.0.1 上的回调接收端。
 */
public abstract class OpenapiTestSupport extends IntegrationTestBase {

    /** API Key: 主键、key、secret、所属租户 */
    public record Key(long id, String apiKey, String secret, long tenantId) {
    }

    /**
     * Keyed by request path such as "/cb123"; the receiver and awaitCallback both use
     * computeIfAbsent, so either may create the queue first.
     */
    private static final Map<String, BlockingQueue<JsonNode>> CALLBACKS = new ConcurrentHashMap<>();
    /**
     * Created once under the class lock and not stopped in this class.
     */
    private static HttpServer receiver;

    /** 新的回调地址：该地址收到的回调 content 可由 {@link #awaitCallback} 取出 */
    protected String callbackUrl() throws Exception {
        // The class lock stops two tests from each creating a server.
        synchronized (OpenapiTestSupport.class) {
            if (receiver == null) {
                // Port 0 lets the system choose a free port, read back when the URL is built.
                receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                receiver.createContext("/", ex -> {
                    // The body is read as a form; only the content parameter is parsed, and
                    // substring(8) drops the 8 characters of "content=".
                    String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    for (String kv : form.split("&")) {
                        if (kv.startsWith("content=")) {
                            String content = URLDecoder.decode(kv.substring(8), StandardCharsets.UTF_8);
                            // Queued under the path without any query string, matching what
                            // awaitCallback extracts.
                            CALLBACKS.computeIfAbsent(ex.getRequestURI().getPath(), p -> new LinkedBlockingQueue<>())
                                    .add(objectMapper.readTree(content));
                        }
                    }
                    // Length -1 sends no body; every request gets 200, even one without content.
                    ex.sendResponseHeaders(200, -1);
                    ex.close();
                });
                receiver.start();
            }
        }
        return "http://127.0.0.1:" + receiver.getAddress().getPort() + "/cb" + System.nanoTime();
    }

    protected JsonNode awaitCallback(String url, long seconds) throws InterruptedException {
        // Keeps the part from "/cb" on, e.g. "/cb987654321"; url must come from callbackUrl.
        String path = url.substring(url.indexOf("/cb"));
        // Returns null on timeout; poll removes the callback, so each one is read once.
        return CALLBACKS.computeIfAbsent(path, p -> new LinkedBlockingQueue<>()).poll(seconds, TimeUnit.SECONDS);
    }

    protected long newTenantId() {
        // For a nanoTime of 5_123_456_789_012 the remainder is 456_789_012, giving 456_889_012;
        // non-negative results fall between 100_000 and 1_000_099_999.
        return 100_000 + System.nanoTime() % 1_000_000_000L;
    }

    /** 为租户直接写入一个 API Key（status 0 启用） */
    protected Key newKey(long tenantId, String returnUrl, String status, OffsetDateTime expiredAt) {
        String apiKey = "k" + System.nanoTime();
        // The secret is the hex of the key's UTF-8 bytes plus "s", so key "k1" gives "6b31s".
        String secret = HexFormat.of().formatHex(apiKey.getBytes(StandardCharsets.UTF_8)) + "s";
        // RETURNING id hands back the generated primary key in the same statement.
        Long id = jdbc.queryForObject("INSERT INTO pay_tenant_api_key (tenant_id, api_key, api_secret, return_url, status, "
                + "expired_at, created_time, updated_time) VALUES (?,?,?,?,?,?,now(),now()) RETURNING id", Long.class,
                tenantId, apiKey, secret, returnUrl, status, expiredAt);
        return new Key(id, apiKey, secret, tenantId);
    }

    protected Key newKey(String returnUrl) {
        // Status "0" and an expiry one day ahead keep the key usable for the test.
        return newKey(newTenantId(), returnUrl, "0", OffsetDateTime.now().plusDays(1));
    }

    /** 为租户写入企业与资金专户，并在替身登记专户；返回 {enterprise_id, account_book_id} */
    protected String[] newAccount(long tenantId) {
        // Separate nanoTime calls and the prefixes keep enterprise and book ids distinct.
        String eid = "E9" + System.nanoTime();
        String book = "AB9" + System.nanoTime();
        jdbc.update("INSERT INTO pay_enterprise (tenant_id, enterprise_id, name, status, created_time, updated_time) "
                + "VALUES (?,?,?,'ENTERPRISE_ACTIVATED',now(),now())", tenantId, eid, "开放测试企业");
        jdbc.update("INSERT INTO pay_account (tenant_id, enterprise_id, account_book_id, status, created_time, updated_time) "
                + "VALUES (?,?,?,'ACTIVE',now(),now())", tenantId, eid, book);
        // ALIPAY is told about the same enterprise and book that the database rows hold.
        ALIPAY.addAccountBook(eid, book);
        return new String[]{eid, book};
    }

    /** 转账请求体 */
    protected Map<String, Object> transferBody(String thirdBizNo, String book, String identity) {
        // A LinkedHashMap, unlike Map.of, accepts the null values below and lets callers add
        // fields.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("third_biz_no", thirdBizNo);
        body.put("account_book_id", book);
        body.put("amount", "12.30");
        // A null remark drops out of the signature.
        body.put("remark", null);
        body.put("payee_info", Map.of("identity_type", "ALIPAY_LOGON_ID", "name", "张三", "identity", identity));
        return body;
    }

    /** 商户签名：按键名升序拼 k=v&...（跳过 null，对象/数组取紧凑 JSON），HMAC-SHA256(secret) 小写十六进制 */
    protected String sign(String secret, Map<String, Object> body) throws Exception {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys, so the string starts
        // "account_book_id=AB9...&amount=12.30&payee_info={...}&third_biz_no=...", with remark
        // skipped.
        for (Map.Entry<String, Object> e : new TreeMap<>(body).entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            Object v = e.getValue();
            // Maps and collections become compact JSON; anything else goes through String.valueOf,
            // so "12.30" stays as sent.
            String text = v instanceof Map<?, ?> || v instanceof Collection<?> ? objectMapper.writeValueAsString(v) : String.valueOf(v);
            // The first pair gets no leading "&".
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(text);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // HexFormat.of() writes lowercase hex.
        return HexFormat.of().formatHex(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** 以 API Key 签名 POST，返回 {HTTP 状态, 响应体} */
    protected Object[] signedCall(String path, Key key, Map<String, Object> body, String signature) throws Exception {
        // The signature is a parameter so a caller can send any value, not only a correct one.
        var res = mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON)
                .header("Authorization", "ApiKey " + key.apiKey())
                .header("Signature", signature)
                .content(json(body))).andReturn().getResponse();
        String text = res.getContentAsString(StandardCharsets.UTF_8);
        // An empty body becomes "{}", so callers read missing nodes instead of hitting a parse
        // error.
        return new Object[]{res.getStatus(), objectMapper.readTree(text.isEmpty() ? "{}" : text)};
    }

    protected JsonNode signed(String path, Key key, Map<String, Object> body) throws Exception {
        // The same map is signed and serialized as the body.
        Object[] r = signedCall(path, key, body, sign(key.secret(), body));
        return (JsonNode) r[1];
    }
}
