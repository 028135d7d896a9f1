package com.talsatra.vpn.db.dao;

import com.talsatra.vpn.models.entities.VPNLog;

import java.util.List;

public interface VPNLogDao {

    void insert(VPNLog log);

    void delete(VPNLog log);

    void deleteAll();

    /**
     * Deletes the logs dated before the given epoch milliseconds.
     */
    void delete(long date);

    List<VPNLog> getAll();
}
