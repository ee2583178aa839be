/*
 * Holds one client's login name, password, allowed source addresses, active flag and connection
 * limit, and decides whether a login attempt matches them. The five-argument constructor chains
 * through the three-argument one, which stores the addresses through setIps. The accessors, setIps
 * and validate all lock the instance, so a check never sees a half-replaced address list. validate
 * tests the active flag, then the exact username and password, then hands each stored pattern to
 * checkIp, which compares the caller's address octet by octet.
 */
package com.jalrolix.common.message;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ClientInfor
{ 
    public static final String VERSION = ClientInfor.class.getCanonicalName() + " v1.02 08-06-2009";
    private String username;
    private String password;
    /**
     * Empty means no address restriction once the name and password match.
     */
    private ArrayList<String> ips = new ArrayList<String>();
    /**
     * Defaults to false and is set only by the five-argument constructor, so entries built any
     * other way fail every validate call.
     */
    private boolean isActive;
    private int maxConnection;

    public ClientInfor()
    {
    }

    public ClientInfor(String username, String password, String[] ips)
    {
        this();
        this.username = username;
        this.password = password;
        setIps(ips);
    }

    public ClientInfor(String username, String password, String[] ips,
            boolean isActive, int maxConnection)
    {
        this(username, password, ips);
        this.isActive = isActive;
        this.maxConnection = maxConnection;
    }

    public String[] getIps()
    {
        synchronized (this)
        {
            // Returns a new array, so changes to it do not reach the stored list.
            return ips.toArray(new String[ips.size()]);
        }
    }

    /**
     * Replaces the current list; a null array leaves it as it is and null entries are skipped.
     */
    public void setIps(String[] ips)
    {
        synchronized (this)
        {
            if (ips != null)
            {
                this.ips.clear();
                for (String ip : ips)
                {
                    if (ip != null)
                    {
                        this.ips.add(ip);
                    }
                }
            }
        }
    }

    public String getPassword()
    {
        synchronized (this)
        {
            return this.password;
        }
    }

    public void setPassword(String password)
    {
        synchronized (this)
        {
            this.password = password;
        }
    }

    public String getUsername()
    {
        synchronized (this)
        {
            return this.username;
        }
    }

    public void setUsername(String username)
    {
        synchronized (this)
        {
            this.username = username;
        }
    }

    public boolean validate(String username, String password, String ip)
    {
        // Logged before the lock is taken, so rejected attempts are logged too; the password is
        // masked.
        Logger.getLogger(ClientInfor.class.getName()).info("validating username=" + username + " password=***" +" ip from="+ ip + " " + VERSION);
        synchronized (this)
        {
            if (!this.isActive)
            {
                return false;
            }
            // The comparison is exact and case-sensitive; a null stored name rejects every caller,
            // even one passing null.
            if (this.username == null || !this.username.equals(username))
            {
                return false;
            }

            if (this.password == null || !this.password.equals(password))
            {
                return false;
            }
            if (ips.isEmpty())
            {
                return true;
            }

            for (String theIp : ips)
            {
                if (checkIp(ip, theIp))
                {
                    return true;
                }
            }
            return false;

        }
    }

    // An octet of "0" in the allowed address acts as a wildcard
    private boolean checkIp(String ipSrc, String ipDst)
    {
        if (ipDst == null || ipDst.equals("") || ipDst.equals("0.0.0.0"))
        {
            return true;
        }
        try
        {
            if (ipDst == null)
            {
                return false;
            }
            // A null source throws here and ends in the catch as no match; both sides must split
            // into exactly four parts, so 10.1.2 fails.
            String rSrc[] = ipSrc.split("\\.");
            String rDst[] = ipDst.split("\\.");
            if (rSrc == null || rSrc.length != 4 || rDst == null || rDst.length != 4)
            {
                return false;
            }
            for (int i = 0; i < 4; i++)
            {
                if (!"0".equals(rDst[i]) && !rDst[i].equals(rSrc[i]))
                {
                    return false;
                }
            }
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return toString("");
    }

    /**
     * The indent goes only before the opening bracket.
     */
    public String toString(String indent)
    {
        StringBuffer sb = new StringBuffer(indent);
        sb.append("[username:");
        sb.append(username);
        sb.append(",password:***");
        sb.append(",ip:");
        sb.append(ips);
        sb.append(",active:");
        sb.append(isActive);
        sb.append(",maxconnection:");
        sb.append(maxConnection);
        sb.append(']');
        return sb.toString();
    }
}
