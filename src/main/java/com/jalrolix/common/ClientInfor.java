/*
 * Holds one client's credentials and allowed source addresses and checks a login attempt against
 * them. Username, password and the address list are read and written under the object's monitor,
 * so a validate call sees one consistent set of values while setters run on other threads; the
 * salt is read and written without it. The three-argument validate compares the password as given
 * and treats a "0" octet in an allowed address as a wildcard. The four-argument validate hashes
 * the given password with encrypt and the stored salt, treats "*" as the wildcard and writes the
 * outcome as a "description" field on the response message.
 */
package com.jalrolix.common;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;

public class ClientInfor {

    private String username;
    private String password;
    /**
     * Allowed addresses in dotted four-part form; only non-null entries are ever added.
     */
    private ArrayList<String> ips = new ArrayList<String>();
    private String saltStr;

    public ClientInfor() {
    }

    public ClientInfor(String username, String password, String[] ips) {
        this();
        this.username = username;
        this.password = password;
        setIps(ips);
    }

    /**
     * Returns a new array, so callers can't change the list through it.
     */
    public String[] getIps() {
        synchronized (this) {
            return ips.toArray(new String[ips.size()]);
        }
    }

    public void setIps(String[] ips) {
        synchronized (this) {
            // A null array leaves the current list as it is; otherwise the list is replaced,
            // skipping null entries.
            if (ips != null) {
                this.ips.clear();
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

    /**
     * @return the saltStr
     */
    public String getSaltStr() {
        return saltStr;
    }

    /**
     * @param saltStr the saltStr to set
     */
    public void setSaltStr(String saltStr) {
        this.saltStr = saltStr;
    }

    /**
     * Returns the Base64 encoded SHA-1 digest of the plaintext followed by the salt.
     */
    public String encrypt(String plaintext, String salt) throws Exception {
        // String concatenation turns a null salt into the text "null" before hashing; the 20-byte
        // SHA-1 digest becomes a 28-character Base64 string.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update((plaintext + salt).getBytes("UTF-8")); 

        byte raw[] = md.digest();
        return Base64.getEncoder().encodeToString(raw);

    }

    /**
     * The user and password must equal the stored values exactly, and the address must match at
     * least one allowed entry; an empty list rejects every address.
     */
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

    /**
     * The stored password must be the encrypt form of the supplied one with saltStr; each failed
     * check writes its own reason as "description" and returns false, so the caller can pass the
     * response back as it is.
     */
    public boolean validate(String username, String password, String ip, ViettelMsg response) {
        synchronized (this) {
            System.out.println("User=" + this.username + "-" + username + "=>" + !(this.username != null && this.username.equals(username)));
            if (this.username == null || !this.username.equals(username)) {
                response.set("description", "The user is null or not exist in the system");
                return false;
            }
            String passEn = "";
            try {
                passEn = encrypt(password, this.saltStr);
            } catch (Exception ex) {
                response.set("description", "Error check password");
                return false;
            }
            if (this.password == null || !this.password.equals(passEn)) {
                response.set("description", "The password is null or invalid");
                return false;
            }
            // The client address must have four dot-separated parts before any list entry is
            // tried.
            if (ip == null || ip.split("\\.").length != 4) {
                response.set("description", "The ip is is invalid");
                return false;
            }

            String warningAccessDenied = "Access Denied! The ip " + ip + " is not in [";
            for (String theIp : ips) {
                if (theIp != null && theIp.split("\\.").length == 4) {
                    warningAccessDenied += ",";
                    warningAccessDenied += theIp;
                    if (checkIp(ip.split("\\."), theIp.split("\\."))) {
                        response.set("description", "Successfull!");
                        return true;
                    }
                }
            }

            warningAccessDenied = warningAccessDenied.replaceFirst(",", "");
            warningAccessDenied += "]";

            response.set("description", warningAccessDenied);
            return false;
        }
    }

    private boolean checkIp(String[] clientIp, String[] configIp) {
        for (int i = 0; i < 4; i++) {
            if (!"*".equals(configIp[i])) {
                if (!configIp[i].equals(clientIp[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[username:");
        buffer.append(username);
        buffer.append(",password:***");
        buffer.append(",ip:");
        buffer.append(ips);
        buffer.append(']');
        return buffer.toString();
    }
}
