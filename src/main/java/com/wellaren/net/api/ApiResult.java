/*
 * Generic over the payload type, so each call states what data holds.
 */
package com.wellaren.net.api;

/**
 * A forum's answer: whether it succeeded, its message, and its data.
 */
public final class ApiResult<T> {
    public boolean success;
    public String message;
    public T data;
}
