/*
 * Holds one server-monitoring snapshot, with nested sections for CPU, memory, host system, JVM and
 * a list of disks. Lombok generates accessors, equals/hashCode, and no-arg and all-args
 * constructors for the outer class and for each nested class.
 */
package com.payment.platform.module.monitor.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务器监控信息 VO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfoVO {

    /**
     * The generated all-args constructor takes cpu, mem, sys, jvm, disks in this order, so
     * reordering these fields changes its signature.
     */
    private CpuInfo cpu;
    private MemoryInfo mem;
    private SystemInfo sys;
    private JvmInfo jvm;
    /**
     * Holds one entry per disk and stays null until set, because no default is given.
     */
    private List<DiskInfo> disks;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CpuInfo {
        private int cpuNum;
        private double used;
        private double sys;
        private double free;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MemoryInfo {
        /**
         * Sizes are held as text, so nothing here computes with them, while usage is a numeric
         * double.
         */
        private String total;
        private String used;
        private String free;
        private double usage;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SystemInfo {
        private String computerIp;
        private String computerName;
        private String osArch;
        private String osName;
        private String userDir;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class JvmInfo {
        private String name;
        private String version;
        private String home;
        /**
         * Start and run times are plain strings, so this class does no date arithmetic.
         */
        private String startTime;
        private String runTime;
        private String memoryTotal;
        private String memoryUsed;
        private String memoryFree;
        private double memoryUsage;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DiskInfo {
        /**
         * Follows the same shape as MemoryInfo: text sizes plus a numeric usage.
         */
        private String dirName;
        private String sysTypeName;
        private String typeName;
        private String total;
        private String used;
        private String free;
        private double usage;
    }
}
