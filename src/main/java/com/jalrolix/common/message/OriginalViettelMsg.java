/*
 * Base message class holding routing data (client id, system trace, command and transaction time),
 * a table of named fields and a separate table of properties. Fields, routing data and the timeout
 * are serialized with the message; properties and the id are transient, so readObject gives a
 * restored message a fresh id from the shared counter and an empty property table. Request classes
 * copy their properties into responses through setProperties. isExpired compares the transaction
 * time with the message's timeout.
 */
package com.jalrolix.common.message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class OriginalViettelMsg implements ViettelMessage
{

    private static final long serialVersionUID = 20091403111400L;
    /**
     * 300000 ms is five minutes.
     */
    private static final long DEFAULT_MSG_TIMEOUT = 300000;
    // Message id counter
    private static long MSG_ID = 0;
    protected String clientId;
    protected long systemTrace;
    protected String command;
    protected Date transactionTime;
    /**
     * Transient, so properties never travel with a serialized message.
     */
    protected transient Hashtable<String, Object> properties;
    /**
     * A Hashtable rejects null keys and values, which is why set drops either.
     */
    protected Hashtable<String, Object> fields;
    /**
     * Taken from the shared counter at construction and again on deserialization, so an id does
     * not survive serialization.
     */
    private transient long id;
    /**
     * Serialized with the message, so a restored message keeps its timeout.
     */
    private long timeout = DEFAULT_MSG_TIMEOUT;

    public OriginalViettelMsg()
    {
        id = OriginalViettelMsg.nextMsgId();
        properties = new Hashtable<String, Object>();

        fields = new Hashtable<String, Object>();
    }

    public void clearProperties()
    {
        properties.clear();
    }

    public Enumeration<String> getPropertyKeys()
    {
        return properties.keys();
    }

    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    /**
     * This only adds: an existing key keeps its old value and the call returns false. A null key
     * or value throws from the Hashtable.
     */
    public boolean setProperty(String key, Object value)
    {
        if (properties.containsKey(key))
        {
            return false;
        }
        properties.put(key, value);
        return true;
    }

    public Hashtable<String, Object> getProperties()
    {
        // Returns a copy, so changes made by the caller do not reach this message's properties.
        return new Hashtable<String, Object>(properties);
    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String cmd)
    {
        command = cmd;
    }

    public long getSystemTrace()
    {
        return systemTrace;
    }

    public void setSystemTrace(long sysTrace)
    {
        systemTrace = sysTrace;
    }

    public Enumeration<String> getKeys()
    {
        return fields.keys();
    }

    public long getId()
    {
        return id;
    }

    /**
     * Returns a copy so callers cannot change the stored time; when unset, each call returns the
     * current time, so two calls can differ.
     */
    public Date getTransactionTime()
    {
        if (transactionTime != null)
        {
            return new Date(transactionTime.getTime());
        }

        return new Date();
    }

    /**
     * A null date is ignored. The stored Date is updated in place or made new, and the value is
     * copied out of the argument, so later changes to the caller's Date do not reach the message.
     */
    public void setTransactionTime(Date date)
    {
        if (date != null)
        {
            if (transactionTime != null)
            {
                transactionTime.setTime(date.getTime());
            }
            else
            {
                transactionTime = new Date(date.getTime());
            }
        }
    }

    public void set(String name, Object val)
    {
        if (val == null || name == null)
        {
            return;
        }
        fields.put(name, val);
    }

    /**
     * A null name returns null here rather than throwing from the Hashtable.
     */
    public Object get(String name)
    {
        if (name == null)
        {
            return null;
        }
        return fields.get(name);

    }

    public boolean hasProperty(String key)
    {
        if (key == null)
        {
            return false;
        }
        return properties.containsKey(key);
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<Original Id=" + id);
        buff.append(",SystemTrace=" + systemTrace);

        if (clientId != null)
        {
            buff.append(", ClientId=" + clientId);
        }
        if (command != null)
        {
            buff.append(", Command=" + command);
        }
        buff.append('>');
        buff.append("\r\n\t<Transaction Time>" + getTransactionTime() + "</Transaction Time>");
        if (fields.size() > 0)
        {
            Enumeration<String> e = getKeys();
            while (e.hasMoreElements())
            {
                String key = e.nextElement();
                Object value = get(key);
                if (key != null && value != null)
                {
                    buff.append("\r\n\t<" + key + ">" + value + "<" + key + "/>");
                }
            }
        }
        buff.append("\r\n</Original>");
        return buff.toString();
    }

    /**
     * Synchronized, so constructors running at once get distinct ids. Trace: once Long.MAX_VALUE -
     * 1 has been returned, the counter holds Long.MAX_VALUE, so the next call resets it and
     * returns 0; Long.MAX_VALUE itself is never returned.
     */
    private static final synchronized long nextMsgId()
    {
        if (MSG_ID == Long.MAX_VALUE)
        {
            MSG_ID = 0;
        }
        return MSG_ID++;
    }

    @Override
    public boolean isExpired()
    {
        // A message is expired once more than the timeout has passed, e.g. 300001 ms after its
        // transaction time with the default; one whose time is unset counts from now.
        return System.currentTimeMillis() - getTransactionTime().getTime() > timeout;
    }

    /**
     * After the default read restores the serialized fields, the transient ones must be rebuilt;
     * without the new table, properties would be null and every property method would throw.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        in.defaultReadObject();
        id = OriginalViettelMsg.nextMsgId();
        properties = new Hashtable<String, Object>();
    }

    @Override
    public void setProperties(Hashtable<String, Object> params)
    {
        // Merges the entries and overwrites existing keys; a null table throws.
        properties.putAll(params);
    }
}
