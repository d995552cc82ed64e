/*
 * An F2fOrderCreateDTO fails only when signAndAuth is Boolean.TRUE and rate is null or blank. A
 * null or false flag passes, and so does a null DTO.
 */
package com.payment.platform.common.validator;

import com.payment.platform.module.payment.facetoface.dto.F2fOrderCreateDTO;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * 条件必填校验逻辑：
 * <ul>
 *   <li>当 {@code signAndAuth == true} 且缺少 {@code rate} 时，返回 false</li>
 *   <li>其他情况默认通过（允许留空）</li>
 * </ul>
 */
public class ConditionalRateRequiredValidator implements ConstraintValidator<ConditionalRateRequired, F2fOrderCreateDTO> {
    
    @Override
    public boolean isValid(F2fOrderCreateDTO dto, ConstraintValidatorContext context) {
        if (dto == null) {
            return true;
        }
        if (Boolean.TRUE.equals(dto.getSignAndAuth())) {
            if (dto.getRate() == null || dto.getRate().isBlank()) {
                // The default object-level violation is suppressed so the error is reported once,
                // attached to the rate field.
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate("签约且授权时费率不能为空")
                    .addPropertyNode("rate")
                    .addConstraintViolation();
                return false;
            }
        }
        return true;
    }
}
