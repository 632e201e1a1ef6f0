package com.obratix.android.model;

public class AccountInfo {
    private int code;
    private String message;
    private int level;

    public AccountInfo(int code, String message, int level) {
        super();
        this.code = code;
        this.message = message;
        this.level = level;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
