package com.payment.platform.common.validator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Pattern;

/**
 * 手机号校验器
 *
 * <p>当值为 {@code null} 或 {@code blank} 时，校验直接通过。</p>
 *
 * <pre>
 * {@code
 * @Phone(message = "手机号格式不正确")
 * private String phone;
 * }
 * </pre>
 *
 * @see Phone
 */
public class PhoneValidator implements ConstraintValidator<Phone, String> {
    
    /**
     * Eleven digits starting with 1, with the second and third digit limited to the listed groups.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile(
        "^1(3\\d|4[4-9]|5[0-35-9]|6[67]|7[013-8]|8[0-9]|9[0-9])\\d{8}$"
    );
    
    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // 非必填字段，空值直接通过
        if (value == null || value.isBlank()) {
            return true;
        }
        
        // A quick length check before running the regex; the pattern alone would also reject other
        // lengths.
        if (value.length() != 11) {
            return false;
        }
        
        return PHONE_PATTERN.matcher(value).matches();
    }
}
