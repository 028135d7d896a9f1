package com.talsatra.vpn.models.response;

import com.talsatra.vpn.models.entities.Profile;

import java.util.ArrayList;

/**
 * Holds a list of Profile entries; the list is null until assigned.
 */
public class Profiles {

    ArrayList<Profile> profiles;

    public static String toJSONString() {
        return "";
    }
}
