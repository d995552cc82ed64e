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

    public String getRedisVersion() { return redisVersion; }

    public String getUsedMemory() { return usedMemory; }

    public String getMode() { return mode; }

    public String getOs() { return os; }

    public String getPort() { return port; }

    public String getClients() { return clients; }

    public String getUptimeDays() { return uptimeDays; }

    public String getKeys() { return keys; }

    public String getExpires() { return expires; }

    public String getMemFragmentationRatio() { return memFragmentationRatio; }

    public String getCommandStats() { return commandStats; }

    public void setRedisVersion(final String redisVersion) { this.redisVersion = redisVersion; }

    public void setUsedMemory(final String usedMemory) { this.usedMemory = usedMemory; }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CacheInfoVO other)) return false;
        if (!other.canEqual((Object) this)) return false;
        Object this$redisVersion = this.getRedisVersion();
        Object other$redisVersion = other.getRedisVersion();
        if (this$redisVersion == null ? other$redisVersion != null : !this$redisVersion.equals(other$redisVersion)) return false;
        Object this$usedMemory = this.getUsedMemory();
        Object other$usedMemory = other.getUsedMemory();
        if (this$usedMemory == null ? other$usedMemory != null : !this$usedMemory.equals(other$usedMemory)) return false;
        Object this$mode = this.getMode();
        Object other$mode = other.getMode();
        if (this$mode == null ? other$mode != null : !this$mode.equals(other$mode)) return false;
        Object this$os = this.getOs();
        Object other$os = other.getOs();
        if (this$os == null ? other$os != null : !this$os.equals(other$os)) return false;
        Object this$port = this.getPort();
        Object other$port = other.getPort();
        if (this$port == null ? other$port != null : !this$port.equals(other$port)) return false;
        Object this$clients = this.getClients();
        Object other$clients = other.getClients();
        if (this$clients == null ? other$clients != null : !this$clients.equals(other$clients)) return false;
        Object this$uptimeDays = this.getUptimeDays();
        Object other$uptimeDays = other.getUptimeDays();
        if (this$uptimeDays == null ? other$uptimeDays != null : !this$uptimeDays.equals(other$uptimeDays)) return false;
        Object this$keys = this.getKeys();
        Object other$keys = other.getKeys();
        if (this$keys == null ? other$keys != null : !this$keys.equals(other$keys)) return false;
        Object this$expires = this.getExpires();
        Object other$expires = other.getExpires();
        if (this$expires == null ? other$expires != null : !this$expires.equals(other$expires)) return false;
        Object this$memFragmentationRatio = this.getMemFragmentationRatio();
        Object other$memFragmentationRatio = other.getMemFragmentationRatio();
        if (this$memFragmentationRatio == null ? other$memFragmentationRatio != null : !this$memFragmentationRatio.equals(other$memFragmentationRatio)) return false;
        Object this$commandStats = this.getCommandStats();
        Object other$commandStats = other.getCommandStats();
        if (this$commandStats == null ? other$commandStats != null : !this$commandStats.equals(other$commandStats)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CacheInfoVO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $redisVersion = this.getRedisVersion();
        result = result * PRIME + ($redisVersion == null ? 43 : $redisVersion.hashCode());
        Object $usedMemory = this.getUsedMemory();
        result = result * PRIME + ($usedMemory == null ? 43 : $usedMemory.hashCode());
        Object $mode = this.getMode();
        result = result * PRIME + ($mode == null ? 43 : $mode.hashCode());
        Object $os = this.getOs();
        result = result * PRIME + ($os == null ? 43 : $os.hashCode());
        Object $port = this.getPort();
        result = result * PRIME + ($port == null ? 43 : $port.hashCode());
        Object $clients = this.getClients();
        result = result * PRIME + ($clients == null ? 43 : $clients.hashCode());
        Object $uptimeDays = this.getUptimeDays();
        result = result * PRIME + ($uptimeDays == null ? 43 : $uptimeDays.hashCode());
        Object $keys = this.getKeys();
        result = result * PRIME + ($keys == null ? 43 : $keys.hashCode());
        Object $expires = this.getExpires();
        result = result * PRIME + ($expires == null ? 43 : $expires.hashCode());
        Object $memFragmentationRatio = this.getMemFragmentationRatio();
        result = result * PRIME + ($memFragmentationRatio == null ? 43 : $memFragmentationRatio.hashCode());
        Object $commandStats = this.getCommandStats();
        result = result * PRIME + ($commandStats == null ? 43 : $commandStats.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CacheInfoVO(redisVersion=" + this.getRedisVersion() + ", usedMemory=" + this.getUsedMemory() + ", mode=" + this.getMode() + ", os=" + this.getOs() + ", port=" + this.getPort() + ", clients=" + this.getClients() + ", uptimeDays=" + this.getUptimeDays() + ", keys=" + this.getKeys() + ", expires=" + this.getExpires() + ", memFragmentationRatio=" + this.getMemFragmentationRatio() + ", commandStats=" + this.getCommandStats() + ")";
    }

}
