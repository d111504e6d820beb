package com.gardero.guard.api.exception;

/**
 * 账户已被冻结
 */
public class AccountFrozenException extends Exception {
}
