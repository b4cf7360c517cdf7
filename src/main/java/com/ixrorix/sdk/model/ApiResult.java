/*
 * Generic backend reply envelope; Gson fills data as T only when given a full generic Type.
 */
package com.ixrorix.sdk.model;

/**
 * 后端接口应答
 */
public class ApiResult<T> {
    public int code;
    public String message;
    public T data;
}
