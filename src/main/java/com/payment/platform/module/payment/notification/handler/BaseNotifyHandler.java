/*
 * Base for notification handlers. Each subclass lists the msg_method values it serves, and callers
 * test them with accept() before calling dispatch(). dispatch merges biz_content fields over the
 * outer parameters and may add a tenant_id looked up from the enterprise table. It then passes the
 * merged map to the subclass's handle(), where tenantId() reads the stored value back.
 */
package com.payment.platform.module.payment.notification.handler;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.payment.platform.module.payment.enterprise.entity.EnterpriseEntity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通知处理器基类
 * <p>
 * 子类声明可处理的 msg_method（{@link #acceptedMethods()}）并实现 {@link #handle(String, Map)}。
 * {@link #dispatch(String, Map, NotifyContext)} 先把 biz_content 中的 JSON 字段展开到平铺参数中，
 * 再交给 handle，所以子类可直接按 employee_id、pay_no 等业务字段取值。
 */
public abstract class BaseNotifyHandler {

    /**
     * Shared logger used only for the biz_content parsing warnings.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BaseNotifyHandler.class);

    /** 小数按 BigDecimal 读取，"12.50" 展开后仍为 "12.50" */
    private static final ObjectMapper BIZ_MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    /** dispatch 记入参数的企业租户ID */
    private static final String TENANT_ID = "tenant_id";

    /** 本处理器可处理的 msg_method 列表 */
    protected abstract String[] acceptedMethods();

    /** 处理已展开 biz_content 的通知参数 */
    protected abstract void handle(String msgMethod, Map<String, String> params);

    /** 是否处理该 msg_method */
    public boolean accept(String msgMethod) {
        // Matching is exact and case-sensitive, and a null method is rejected before
        // acceptedMethods() is called.
        return msgMethod != null && Arrays.asList(acceptedMethods()).contains(msgMethod);
    }

    /**
     * 分发入口：展开 biz_content，按 enterprise_id 查出企业所属租户记入 tenant_id 参数后调用 handle。
     * <p>
     * ctx 为 NotificationService 构建的共享上下文；这里只用它的企业 Mapper，处理器各自注入所需依赖。
     */
    public void dispatch(String msgMethod, Map<String, String> params, NotifyContext ctx) {
        // flatten always returns a non-null map, even when params is null, so the get below cannot
        // fail.
        Map<String, String> merged = flatten(params);
        // The key may come from the outer parameters or from biz_content, since biz_content values
        // override.
        String enterpriseId = merged.get("enterprise_id");
        // When any guard fails, no lookup runs, and any tenant_id already present in the raw or
        // biz_content fields is left as sent.
        if (ctx != null && ctx.getEnterpriseMapper() != null && enterpriseId != null && !enterpriseId.isBlank()) {
            // Takes the first non-null tenant among matching enterprises in result order. With no
            // match, tenant_id is not overwritten.
            ctx.getEnterpriseMapper().selectList(new LambdaQueryWrapper<EnterpriseEntity>()
                            .eq(EnterpriseEntity::getEnterpriseId, enterpriseId)).stream()
                    .map(EnterpriseEntity::getTenantId).filter(Objects::nonNull).findFirst()
                    .ifPresent(t -> merged.put(TENANT_ID, t.toString()));
        }
        // Subclasses get the merged map, not the caller's params.
        handle(msgMethod, merged);
    }

    /** 通知所属企业的租户ID（查不到为 null）；处理器新建的行带上它 */
    protected static Long tenantId(Map<String, String> params) {
        // A non-numeric value such as "abc" makes Long.valueOf throw NumberFormatException; "42"
        // yields 42L.
        String t = params.get(TENANT_ID);
        return t == null ? null : Long.valueOf(t);
    }

    /**
     * 外层参数在前，biz_content 的字段覆盖同名外层参数；字符串原样取值，数字/布尔取文本，
     * 对象和数组保留为 JSON 文本（如 department_list），JSON null 记为 null。
     * biz_content 缺失或不是 JSON 对象时只返回外层参数。
     */
    private static Map<String, String> flatten(Map<String, String> params) {
        // Insertion order puts outer keys first. A biz_content key that overrides an outer key
        // keeps its original position, and new keys are appended.
        Map<String, String> merged = new LinkedHashMap<>();
        if (params == null) {
            return merged;
        }
        // The raw biz_content entry also stays in the merged map as its original text.
        merged.putAll(params);
        String bizContent = params.get("biz_content");
        if (bizContent == null || bizContent.isBlank()) {
            return merged;
        }
        try {
            JsonNode root = BIZ_MAPPER.readTree(bizContent);
            // A JSON array or scalar, e.g. "[1,2]", is not expanded, and only the outer parameters
            // are returned.
            if (root == null || !root.isObject()) {
                LOG.warn("biz_content 不是 JSON 对象，忽略展开");
                return merged;
            }
            Iterator<Map.Entry<String, JsonNode>> it = root.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                // Example: {"pay_no":"P1","amount":12.50,"ok":true,"list":[1],"x":null} gives
                // "P1", "12.50", "true", "[1]" and null for x.
                merged.put(e.getKey(), toText(e.getValue()));
            }
        } catch (Exception e) {
            // Malformed JSON is logged and swallowed, so the handler still runs with the outer
            // parameters only.
            LOG.warn("解析 biz_content 失败，忽略展开: {}", e.getMessage());
        }
        return merged;
    }

    /**
     * The checks run in order: null, then container, then decimal, then any other scalar, so each
     * node kind reaches exactly one branch.
     */
    private static String toText(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isContainerNode()) {
            // Objects and arrays are written back as compact JSON text for the handler to parse
            // itself.
            return node.toString();
        }
        if (node.isBigDecimal()) {
            // toPlainString avoids exponent form, so a value such as 1E+3 becomes "1000".
            return node.decimalValue().toPlainString();
        }
        // For string nodes asText returns the bare text without quotes; integers and booleans give
        // their literal text.
        return node.asText();
    }
}
