package com.ixrorix.sdk.api;

/**
 * 角色上报类型
 */
public enum RoleType {
    CREATE_ROLE, // 创建角色
    ENTER_GAME,  // 进入游戏
    LEVEL_UP     // 角色升级
}
