/*
 * Implements EmailValid. Null or blank values pass, which leaves required-ness to other
 * constraints; any other value must fully match one regex.
 */
package com.payment.platform.common.validator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Pattern;

/**
 * 邮箱校验器
 *
 * <p>当值为 {@code null} 或 {@code blank} 时，校验直接通过。</p>
 */
public class EmailValidator implements ConstraintValidator<EmailValid, String> {

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null || value.isBlank()) {
            return true;
        }
        return EMAIL_PATTERN.matcher(value).matches();
    }
}
