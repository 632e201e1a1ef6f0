/*
 * Value holder for a numeric code, a name and a country id, all set once through the constructor.
 */
package com.obratix.android.model;

public class AccountInfo {
    private int code;
    private String name;
    private int countryId;

    public AccountInfo(int code, String name, int countryId) {
        super();
        this.code = code;
        this.name = name;
        this.countryId = countryId;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
