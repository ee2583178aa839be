/*
 * Contract for serializable messages: routing values (client id, command, system trace and
 * transaction time), named fields read and written with get and set, a property table and an
 * expiry check. Because it extends Serializable, an implementation has to make its state
 * serializable or mark it transient, as OriginalViettelMsg does for its properties and id.
 */
package com.jalrolix.common.message;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public interface ViettelMessage extends Serializable
{

    public void clearProperties();

    public Enumeration<String> getPropertyKeys();

    public Object getProperty(String key);

    /**
     * OriginalViettelMsg returns false and keeps the old value when the key already exists.
     */
    public boolean setProperty(String key, Object value);

    public String getClientId();

    public void setClientId(String clientId);

    public String getCommand();

    public void setCommand(String cmd);

    public long getSystemTrace();

    public void setSystemTrace(long sysTrace);

    public Enumeration<String> getKeys();

    public long getId();

    public Date getTransactionTime();

    public void setTransactionTime(Date val);

    /**
     * OriginalViettelMsg ignores a null name or value.
     */
    public void set(String name, Object val);

    public Object get(String key);

    public boolean isExpired();
    
    /**
     * OriginalViettelMsg merges the given entries into its own table.
     */
    public void setProperties(Hashtable<String, Object> params);

    public boolean hasProperty(String key);
}
