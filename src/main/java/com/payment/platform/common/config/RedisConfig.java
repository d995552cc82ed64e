/*
 * Defines the RedisTemplate bean used for object values. Keys and hash keys are stored as plain
 * strings, and values and hash values are stored as Jackson JSON.
 */
package com.payment.platform.common.config;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis 配置：字符串键，JSON 值（支持 java.time）
 */
@Configuration
public class RedisConfig {

    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        GenericJackson2JsonRedisSerializer json = new GenericJackson2JsonRedisSerializer();
        // JavaTimeModule lets OffsetDateTime and other java.time values serialize; with timestamps
        // disabled they are written as ISO-8601 text rather than numbers.
        json.configure(mapper -> mapper.registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS));
        StringRedisSerializer keys = new StringRedisSerializer();
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(keys);
        template.setHashKeySerializer(keys);
        template.setValueSerializer(json);
        template.setHashValueSerializer(json);
        // Finishes the template's initialization before the bean is returned, so the serializers
        // set above are in place.
        template.afterPropertiesSet();
        return template;
    }
}
