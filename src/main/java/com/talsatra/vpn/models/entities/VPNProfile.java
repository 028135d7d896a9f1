/*
 * Room entity for the vpn_profiles table, describing an imported VPN profile. It holds the stored
 * names of its .ovpn and certificate files, the credentials, a display name and the last
 * connection time. Files are resolved through FileImportManager and read line by line.
 * getConnectionString supplies the config text and getCert the CA block that VPNManager.connect
 * joins before starting the VPN. isTwoFactorExist scans the same config file for a static
 * challenge.
 */
package com.talsatra.vpn.models.entities;

import android.content.Context;
import android.util.Log;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.talsatra.vpn.manager.FileImportManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

@Entity(tableName = "vpn_profiles")
public class VPNProfile {

    public String ovpnFilename;
    public String crtFilename;
    public String password;
    public String username;
    /**
     * Also used as the library profile's name in VPNManager.connect, and as the key
     * updateConnectionTime uses to find this row again.
     */
    public String profileName;
    @PrimaryKey(autoGenerate = true)
    public int uid;
    /**
     * Read by VPNManager.updateConnectionTime as the connection start while a VPN is active.
     */
    public Date lastConnectionDate;

    //region Getters / Setters

    public Date getLastConnectionDate() {
        return lastConnectionDate;
    }

    public void setLastConnectionDate(Date lastConnectionDate) {
        this.lastConnectionDate = lastConnectionDate;
    }

    /**
     * Returns the text after the last '|', so "abc|ca.crt" gives "ca.crt". With no '|' present,
     * lastIndexOf returns -1 and the whole name is returned.
     */
    public String getCrtFilenameFormatted() {

        return this.crtFilename.substring(this.crtFilename.lastIndexOf("|") + 1);
    }

    public String getOvpnFilenameFormatted() {

        return this.ovpnFilename.substring(this.ovpnFilename.lastIndexOf("|") + 1);
    }
    //endregion

    public ArrayList<String> getRequiredParams(){
        ArrayList<String> results = new ArrayList<String>();

        if(this.username.isEmpty()){
            results.add("username");
        }

        if(this.password.isEmpty()){
            results.add("password");
        }

        return results;
    }

    /**
     * A plain substring check over the whole file, so the keyword matches anywhere, including
     * inside comment lines. Returns false on any IO error.
     */
    public boolean isTwoFactorExist(Context context){
        try {
            String result = "";
            File ovpnFile = FileImportManager.getInstance(context).getFileFromFilename(this.ovpnFilename);
            FileInputStream fstream = new FileInputStream(ovpnFile);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                result += strLine + "\n";
            }
            br.close();

            return result.contains("static-challenge");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each line gets "\n" appended, so non-empty output ends with a newline. Returns null on any
     * IO error, including a missing file; VPNManager.connect then stops early.
     */
    public String getConnectionString(Context context){
        try {
            String result = "";
            File ovpnFile = FileImportManager.getInstance(context).getFileFromFilename(this.ovpnFilename);
            FileInputStream fstream = new FileInputStream(ovpnFile);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                result += strLine + "\n";
            }
            br.close();

            Log.d("VPNProfile : ", "loaded " + result.length() + " chars");

            return result;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("VPNProfile : ", "EXCEPTION");
            return null;
        }
    }

    /**
     * Wraps the certificate file in <ca>…</ca>, each tag on a line of its own. Returns null if
     * reading fails.
     */
    public String getCert(Context context){
        try {
            String result = "<ca>\n";
            File crtFile = FileImportManager.getInstance(context).getFileFromFilename(this.crtFilename);
            FileInputStream fstream = new FileInputStream(crtFile);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                result += strLine + "\n";
            }
            br.close();

            result += "</ca>";
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
