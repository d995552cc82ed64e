/*
 * Builds a ServerInfoVO monitoring snapshot from JMX beans, Runtime, system properties and
 * File.listRoots. getInfo fills five sections in turn: CPU, heap memory, host and OS, JVM, and
 * per-root disk space. Each helper reads fresh values and keeps no state, so every call reflects
 * the moment it runs. Byte counts are rendered as text by formatBytes, and usage figures are
 * percentages rounded to two decimals.
 */
package com.payment.platform.module.monitor.service;

import com.payment.platform.module.monitor.dto.ServerInfoVO;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ServerService {

    /**
     * Formats the derived JVM start time; DateTimeFormatter is immutable, so one shared instance
     * serves every call.
     */
    private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public ServerInfoVO getInfo() {
        ServerInfoVO vo = new ServerInfoVO();
        vo.setCpu(getCpuInfo());
        vo.setMem(getMemoryInfo());
        vo.setSys(getSystemInfo());
        vo.setJvm(getJvmInfo());
        vo.setDisks(getDiskInfo());
        return vo;
    }

    private ServerInfoVO.CpuInfo getCpuInfo() {
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        int cpuNum = Runtime.getRuntime().availableProcessors();

        // 使用系统负载作为CPU使用率估算
        double load = osBean.getSystemLoadAverage();
        // The estimate is the last-minute load average divided by the core count, capped at 100;
        // load 2.0 on 8 cores gives 25.0. getSystemLoadAverage returns a negative value where it
        // is unavailable, and that yields 0.
        double used = cpuNum > 0 && load >= 0 ? Math.min(load * 100 / cpuNum, 100) : 0;
        double free = Math.max(100 - used, 0);

        ServerInfoVO.CpuInfo cpu = new ServerInfoVO.CpuInfo();
        cpu.setCpuNum(cpuNum);
        // Rounds to two decimals: 33.3333 becomes 3333.33, rounds to 3333, and divides back to
        // 33.33.
        cpu.setUsed(Math.round(used * 100.0) / 100.0);
        // The system share is not measured and is always reported as 0.
        cpu.setSys(0.0);
        cpu.setFree(Math.round(free * 100.0) / 100.0);
        return cpu;
    }

    private ServerInfoVO.MemoryInfo getMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        long used = total - free;
        long max = runtime.maxMemory();

        // These figures describe the JVM heap: total is maxMemory, used is committed minus free,
        // and free is max minus used. With max 4 GB, 1 GB committed and 256 MB free, used is 768
        // MB, free is 3.25 GB and usage is 18.75%.
        ServerInfoVO.MemoryInfo mem = new ServerInfoVO.MemoryInfo();
        mem.setTotal(formatBytes(max));
        mem.setUsed(formatBytes(used));
        mem.setFree(formatBytes(max - used));
        mem.setUsage(Math.round((double) used / max * 10000.0) / 100.0);
        return mem;
    }

    private ServerInfoVO.SystemInfo getSystemInfo() {
        ServerInfoVO.SystemInfo sys = new ServerInfoVO.SystemInfo();
        try {
            // Falls back to the loopback address and the name unknown when the local host cannot
            // be resolved.
            InetAddress addr = InetAddress.getLocalHost();
            sys.setComputerIp(addr.getHostAddress());
            sys.setComputerName(addr.getHostName());
        } catch (UnknownHostException e) {
            sys.setComputerIp("127.0.0.1");
            sys.setComputerName("unknown");
        }
        sys.setOsArch(System.getProperty("os.arch"));
        sys.setOsName(System.getProperty("os.name") + " " + System.getProperty("os.version"));
        sys.setUserDir(System.getProperty("user.dir"));
        return sys;
    }

    private ServerInfoVO.JvmInfo getJvmInfo() {
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        Runtime runtime = Runtime.getRuntime();

        long uptime = runtimeBean.getUptime();

        // 格式化运行时长
        long days = Duration.ofMillis(uptime).toDays();
        // toHours and toMinutes count whole units since start, so % 24 and % 60 keep only the
        // remainder; 93,784,000 ms gives 1 day 2 hours 3 minutes, and seconds are dropped.
        long hours = Duration.ofMillis(uptime).toHours() % 24;
        long minutes = Duration.ofMillis(uptime).toMinutes() % 60;

        // JVM 总内存 = 物理总内存
        com.sun.management.OperatingSystemMXBean osBean =
            (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // These sizes come from the com.sun.management bean cast above, so memoryTotal and
        // memoryFree describe the machine, while memoryUsed and memoryUsage below describe the
        // heap.
        long totalPhysical = osBean.getTotalPhysicalMemorySize();
        long freePhysical = osBean.getFreePhysicalMemorySize();

        ServerInfoVO.JvmInfo jvm = new ServerInfoVO.JvmInfo();
        jvm.setName(ManagementFactory.getRuntimeMXBean().getVmName());
        jvm.setVersion(System.getProperty("java.version"));
        jvm.setHome(System.getProperty("java.home"));
        // The start time is derived as now minus uptime, so it can shift by a few milliseconds
        // between calls.
        jvm.setStartTime(LocalDateTime.now().minus(Duration.ofMillis(uptime)).format(DT_FMT));
        jvm.setRunTime(days + "天" + hours + "小时" + minutes + "分钟");
        jvm.setMemoryTotal(formatBytes(totalPhysical));
        jvm.setMemoryUsed(formatBytes(runtime.totalMemory() - runtime.freeMemory()));
        jvm.setMemoryFree(formatBytes(freePhysical));
        // Divides used heap by maxMemory, the same ratio as the memory section.
        jvm.setMemoryUsage(Math.round((double)
            (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory() * 10000.0) / 100.0);
        return jvm;
    }

    private List<ServerInfoVO.DiskInfo> getDiskInfo() {
        List<ServerInfoVO.DiskInfo> disks = new ArrayList<>();
        File[] roots = File.listRoots();
        // Each filesystem root yields one entry; if listRoots returns null, the list is empty.
        if (roots == null) return disks;

        for (File root : roots) {
            long total = root.getTotalSpace();
            long free = root.getFreeSpace();
            long used = total - free;

            ServerInfoVO.DiskInfo disk = new ServerInfoVO.DiskInfo();
            disk.setDirName(root.getAbsolutePath());
            // Every root gets the same local fixed-disk label, whatever its actual type.
            disk.setSysTypeName("local");
            disk.setTypeName("本地固定磁盘（" + root.getAbsolutePath() + "）");
            disk.setTotal(formatBytes(total));
            disk.setUsed(formatBytes(used));
            disk.setFree(formatBytes(free));
            // A root that reports zero total space gets 0.0 instead of the NaN that 0.0/0 would
            // produce.
            disk.setUsage(total > 0 ? Math.round((double) used / total * 10000.0) / 100.0 : 0.0);
            disks.add(disk);
        }
        return disks;
    }

    /**
     * Uses the same 1024-based thresholds; 3,221,225,472 bytes gives 3.00 GB.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.2f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.2f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
