package com.talsatra.vpn.models.response;

import com.talsatra.vpn.models.entities.VPNProfile;

import java.util.ArrayList;

/**
 * Holds a list of VPNProfile entries; the list is null until assigned.
 */
public class Profiles {

    ArrayList<VPNProfile> profiles;

    public static String toJSONString() {
        return "";
    }
}
