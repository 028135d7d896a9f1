/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no package registry
 * serves. It opens no tunnel; it holds only what this app calls.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parts of an OpenVPN config that the stand-in uses: each "remote host [port]" line,
 * and the inline blocks such as <ca>, whose tags must stand on lines of their own.
 */
public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }

    private final List<Connection> connections = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String openTag = null;
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (openTag != null) {
                if (line.equals("</" + openTag + ">")) {
                    openTag = null;
                } else if (line.contains("</" + openTag + ">")) {
                    throw new ConfigParseError("</" + openTag + "> must stand on its own line");
                }
            } else if (line.startsWith("<")) {
                if (!line.matches("<[\\w-]+>")) {
                    throw new ConfigParseError("an inline block tag must stand on its own line: " + line);
                }
                openTag = line.substring(1, line.length() - 1);
            } else {
                String[] args = line.split("\\s+");
                if (args[0].equals("remote") && args.length > 1) {
                    Connection connection = new Connection();
                    connection.mServerName = args[1];
                    if (args.length > 2) {
                        connection.mServerPort = args[2];
                    }
                    connections.add(connection);
                }
            }
        }
        if (openTag != null) {
            throw new ConfigParseError("<" + openTag + "> is not closed");
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (connections.isEmpty()) {
            throw new ConfigParseError("no remote line");
        }
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mConnections = connections.toArray(new Connection[0]);
        profile.mServerName = profile.mConnections[0].mServerName;
        return profile;
    }
}
