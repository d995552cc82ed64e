/*
 * View of a transfer record whose payeeInfo and extInfo hold JSON text, written into the response
 * as raw JSON rather than as quoted strings. desensitizePayeeInfo parses payeeInfo into an ordered
 * map, masks the name and identity entries, and writes the map back as JSON. When the text cannot
 * be read as a JSON object, it clears payeeInfo instead. The two static helpers do the actual
 * masking, and both work on plain strings with no shared state.
 */
package com.payment.platform.module.payment.account.dto;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 转账记录视图对象。payeeInfo / extInfo 为 JSON 字符串，按原始 JSON 输出。
 */
@Data
public class TransferVO {

    /**
     * One mapper is shared for both parsing and re-serialising payeeInfo. Because it is static,
     * Lombok and Jackson do not treat it as a bean property.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Schema(description = "ID")
    private Long id;
    @Schema(description = "企业ID")
    private String enterpriseId;
    @Schema(description = "外部业务号")
    private String outBizNo;
    @Schema(description = "资金专户号")
    private String accountBookId;
    @Schema(description = "转账金额")
    private BigDecimal amount;
    @Schema(description = "转账标题")
    private String orderTitle;
    /**
     * The value is emitted verbatim, so it must be valid JSON or null. After desensitizePayeeInfo
     * it is either re-serialised JSON or null.
     */
    @Schema(description = "收款方信息（已脱敏）")
    @JsonRawValue
    private String payeeInfo;
    @Schema(description = "收款方类型")
    private String payeeType;
    @Schema(description = "支付宝订单号")
    private String orderNo;
    @Schema(description = "资金流水号")
    private String fundOrderId;
    @Schema(description = "错误码")
    private String errorCode;
    @Schema(description = "错误信息")
    private String errorMsg;
    @Schema(description = "扩展信息")
    @JsonRawValue
    private String extInfo;
    @Schema(description = "备注")
    private String remark;
    @Schema(description = "重试次数")
    private Integer retryCount;
    @Schema(description = "下次重试时间")
    private OffsetDateTime nextRetryAt;
    @Schema(description = "状态: DEALING/SUCCESS/FAIL/REFUND")
    private String status;
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;

    /**
     * 收款方信息脱敏：姓名只留首字，证件/账号只留前 3 位和后 4 位。
     * 无法解析为 JSON 对象的内容整体置空，避免明文外泄。
     */
    public void desensitizePayeeInfo() {
        // Null or blank text is left exactly as it is, with no parsing attempted.
        if (payeeInfo == null || payeeInfo.isBlank()) {
            return;
        }
        try {
            // A LinkedHashMap keeps the key order of the input, so the masked JSON lists its
            // fields in the same order.
            Map<String, Object> info = JSON.readValue(payeeInfo, new TypeReference<LinkedHashMap<String, Object>>() {});
            // Only string values are masked. A missing key, or a number or nested object under
            // that key, is left untouched.
            if (info.get("name") instanceof String name) {
                info.put("name", maskName(name));
            }
            if (info.get("identity") instanceof String identity) {
                info.put("identity", maskIdentity(identity));
            }
            payeeInfo = JSON.writeValueAsString(info);
        } catch (Exception e) {
            // Any failure drops the whole value. This includes malformed text and JSON that is an
            // array or a scalar rather than an object.
            payeeInfo = null;
        }
    }

    private static String maskName(String name) {
        // Counting code points keeps surrogate pairs whole. An empty name stays empty, and a name
        // of one code point becomes a single '*'.
        if (name.codePointCount(0, name.length()) <= 1) return name.isEmpty() ? name : "*";
        int first = name.offsetByCodePoints(0, 1);
        // The first code point is kept and each remaining code point becomes one star. For
        // example, a three-character name becomes its first character followed by two stars.
        return name.substring(0, first) + "*".repeat(name.codePointCount(first, name.length()));
    }

    private static String maskIdentity(String identity) {
        int len = identity.length();
        // Lengths here count chars, not code points. For an 18-char identity, the first 3 chars,
        // then ****, then the last 4 give an 11-char result; every input longer than 7 comes out
        // 11 chars long.
        if (len > 7) return identity.substring(0, 3) + "****" + identity.substring(len - 4);
        // Inputs of 3 to 7 chars keep only the first and last char. For example, abcde becomes
        // a***e.
        if (len > 2) return identity.charAt(0) + "*".repeat(len - 2) + identity.charAt(len - 1);
        // Inputs of 0 to 2 chars are replaced entirely by stars of the same length.
        return "*".repeat(len);
    }
}
