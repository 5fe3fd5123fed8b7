/*
 * Checked exception carrying only a message; the onExecute overloads of MResultCordovaPlugin
 * declare it.
 */
package com.zalrevio.core.exception;

/**
 * 插件参数错误，由 MCordovaPlugin 作为错误结果返回
 */
public class MArgumentException extends Exception {

    public MArgumentException(String message) {
        super(message);
    }
}
