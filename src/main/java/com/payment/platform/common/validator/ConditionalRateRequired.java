/*
 * Declares a class-level constraint checked by ConditionalRateRequiredValidator, which reports the
 * error on the rate property rather than on the annotated object.
 */
package com.payment.platform.common.validator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 条件必填：
 * <ul>
 *   <li>{@code signAndAuth == true} 时，rate 必填</li>
 *   <li>否则费率可留空</li>
 * </ul>
 */
@Documented
@Constraint(validatedBy = ConditionalRateRequiredValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConditionalRateRequired {
    
    /**
     * The validator disables this default and builds its own violation with the same text, so
     * changing only this string does not change the reported message.
     */
    String message() default "签约且授权时费率不能为空";
    
    Class<?>[] groups() default {};
    
    Class<? extends Payload>[] payload() default {};
}
