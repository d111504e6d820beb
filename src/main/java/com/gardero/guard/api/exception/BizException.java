/*
 * Unchecked business error; ProgressTaskTest expects ErrorMessages to pass its message through
 * unchanged.
 */
package com.gardero.guard.api.exception;

/**
 * 业务异常，消息直接提示给用户
 */
public class BizException extends RuntimeException {

    public BizException(String message) {
        super(message);
    }
}
