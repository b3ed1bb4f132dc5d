package com.fenvivan.fenvivan.m3u;

import com.google.gson.annotations.SerializedName;

public class XCSeriesCategory {
    @SerializedName("category_id")
    private String categoryId;
    @SerializedName("category_name")
    private String categoryName;

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
