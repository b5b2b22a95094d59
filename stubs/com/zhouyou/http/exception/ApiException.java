// Stand-in for RxEasyHttp's ApiException: wraps the failure cause with a code (HTTP status, or -1).
package com.zhouyou.http.exception;

public class ApiException extends Exception {
    private final int code;

    public ApiException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
