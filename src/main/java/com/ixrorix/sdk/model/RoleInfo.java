/*
 * Role data a game reports; GameActivity fills every field and reuses them for its order, and
 * toString prints all five fields.
 */
package com.ixrorix.sdk.model;

/**
 * 游戏上报的角色信息
 */
public class RoleInfo {
    public String zoneId;
    public String zoneName;
    public String roleId;
    public String roleName;
    public int roleLevel;

    @Override
    public String toString() {
        return "RoleInfo{zoneId=" + zoneId + ", zoneName=" + zoneName + ", roleId=" + roleId
                + ", roleName=" + roleName + ", roleLevel=" + roleLevel + "}";
    }
}
