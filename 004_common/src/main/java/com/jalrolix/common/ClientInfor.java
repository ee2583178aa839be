package com.jalrolix.common;

import java.util.ArrayList;

public class ClientInfor {
    private String username;
    private String password;
    private ArrayList<String> ips = new ArrayList<String>();

    public ClientInfor() {
    }

    public ClientInfor(String username, String password, String[] ips) {
        this();
        this.username = username;
        this.password = password;
        this.setIps(ips);
    }

    public String[] getIps() {
        synchronized (this) {
            return ips.toArray(new String[ips.size()]);
        }
    }

    public void setIps(String[] ips) {
        synchronized (this) {
            if (ips != null) {
                for (String ip : ips) {
                    if (ip != null) {
                        this.ips.add(ip);
                    }
                }
            }
        }
    }

    public String getPassword() {
        synchronized (this) {
            return password;
        }
    }

    public void setPassword(String password) {
        synchronized (this) {
            this.password = password;
        }
    }

    public String getUsername() {
        synchronized (this) {
            return username;
        }
    }

    public void setUsername(String username) {
        synchronized (this) {
            this.username = username;
        }
    }

    public boolean validate(String user, String pass, String ip) {
        synchronized (this) {
            if (this.username != null && this.username.equals(user)) {
                if (this.password != null && this.password.equals(pass)) {
                    for (String theIp : ips) {
                        if (checkIp(ip, theIp)) {
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
    }

    // a "0" octet in the allowed address matches any value
    private boolean checkIp(String ipSrc, String ipDst) {
        try {
            if (ipDst == null) {
                return false;
            }
            String[] rSrc = ipSrc.split("\\.");
            String[] rDst = ipDst.split("\\.");
            if (rSrc == null || rSrc.length != 4) return false;
            if (rDst == null || rDst.length != 4) return false;
            for (int i = 0; i < 4; i++) {
                if ("0".equals(rDst[i])) continue;
                if (!rDst[i].equals(rSrc[i])) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append('[');
        buffer.append("username:");
        buffer.append(username);
        buffer.append(",password:");
        buffer.append(password);
        buffer.append(",ip:");
        buffer.append(ips);
        buffer.append(']');
        return buffer.toString();
    }
}
