package com.fenvivan.fenvivan.utils;

/**
 * The code stored with premium status; the premium checks compare the stored code with it.
 */
public class Keys {
    public static String premiumSecurityCode() {
        return "5b81e0c7-3d4f-4a92-9e6d-f21c08a7b436";
    }
}
