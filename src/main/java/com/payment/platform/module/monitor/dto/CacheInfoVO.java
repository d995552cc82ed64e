/*
 * Holds cache-server statistics such as version, memory, client and key counts, all as Strings;
 * Lombok generates accessors, equals/hashCode, toString, and no-args and all-args constructors.
 */
package com.payment.platform.module.monitor.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CacheInfoVO {

    private String redisVersion;
    private String usedMemory;
    private String mode;
    private String os;
    private String port;
    private String clients;
    private String uptimeDays;
    private String keys;
    private String expires;
    private String memFragmentationRatio;
    private String commandStats;
}
