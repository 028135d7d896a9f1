/*
 * Room entity for the vpn_logs table. Each row holds one log message with its numeric level and
 * timestamp, plus helpers that turn the row into display text. getString joins the formatted date,
 * a bracketed level label and the message, followed by a blank line.
 */
package com.talsatra.vpn.models.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.blinkt.openvpn.core.VpnStatus;

import java.text.SimpleDateFormat;
import java.util.Date;

@Entity(tableName = "vpn_logs")
public class VPNLog {

    @PrimaryKey(autoGenerate = true)
    public int uid;
    public String message;
    /**
     * Holds a VpnStatus.LogLevel value that getEnumByValue maps back. Any level other than INFO,
     * ERROR, WARNING or VERBOSE is labelled DEBUG.
     */
    public int level;
    public Date date;

    public Date getDate(){
        return date;
    }

    /**
     * Takes epoch milliseconds.
     */
    public void setDate(long date){
        this.date = new Date(date);
    }

    public String getLevelString(){

        VpnStatus.LogLevel logLevel = VpnStatus.LogLevel.getEnumByValue(this.level);
        if(logLevel == VpnStatus.LogLevel.INFO) return "[INFO]";
        else if(logLevel == VpnStatus.LogLevel.ERROR) return "[ERROR]";
        else if(logLevel == VpnStatus.LogLevel.WARNING) return "[WARNING]";
        else if(logLevel == VpnStatus.LogLevel.VERBOSE) return "[VERBOSE]";

        return "[DEBUG]";
    }

    /**
     * Returns hex RGB without a leading '#'. WARNING, VERBOSE and every other level share the same
     * colour.
     */
    public String getLevelColorString(){

        VpnStatus.LogLevel logLevel = VpnStatus.LogLevel.getEnumByValue(this.level);
        if(logLevel == VpnStatus.LogLevel.INFO) return "4CD964";
        else if(logLevel == VpnStatus.LogLevel.ERROR) return "ff392f";
        else if(logLevel == VpnStatus.LogLevel.WARNING) return "fdb615";
        else if(logLevel == VpnStatus.LogLevel.VERBOSE) return "fdb615";

        return "fdb615";
    }

    public String getString(SimpleDateFormat dateFormat){
        return dateFormat.format(this.getDate()) + " " + this.getLevelString() + " " + this.message + "\n\n";
    }
}
