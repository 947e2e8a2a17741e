package com.tellefen.android.wgt.base;

import java.util.List;

/**
 * One entry of the socket command table that the backend defines: a command id and its code.
 */
public class EnumData {
    private int id;
    private String code;

    public EnumData(int id, String code) {
        this.id = id;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * The first entry whose code equals code, or null.
     */
    public static EnumData getByCode(List<EnumData> list, String code) {
        for (EnumData item : list) {
            if (item.getCode().equals(code)) return item;
        }
        return null;
    }
}
