package com.fenvivan.fenvivan.m3u;

/**
 * A category as player_api.php lists it; the same fields as a live category.
 */
public class XCSeriesCategory extends XCLiveCategory {
}
