/*
 * Extends the base message with an exchange id and a synchronous flag, and shows both in its text
 * form. toString keeps the base layout: a header tag with the id, trace, flag and any non-null
 * client, command and exchange ids, then the transaction time, then one line per field.
 */
package com.jalrolix.common.message;

import java.util.Enumeration;

public class ExchMsg extends OriginalViettelMsg
{

    private static final long serialVersionUID = 20091403111401L;
    /**
     * Null by default and left out of toString while null.
     */
    protected String exchId;
    protected boolean synchronous;

    public String getExchId()
    {
        return exchId;
    }

    public void setExchId(String val)
    {
        exchId = val;
    }

    public boolean isSynchronous()
    {
        return synchronous;
    }

    public void setSynchronous(boolean val)
    {
        synchronous = val;
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<ExchMsg Id=" + getId());
        buff.append(",SystemTrace=" + systemTrace);
        buff.append(",Syn=" + synchronous);
        if (clientId != null)
        {
            buff.append(", ClientId=" + clientId);
        }
        if (command != null)
        {
            buff.append(", Command=" + command);
        }
        if (exchId != null)
        {
            buff.append(", ExchId=" + exchId);
        }
        buff.append('>');
        // An unset transaction time prints as the current time at each call.
        buff.append("\r\n\t<Transaction Time>" + getTransactionTime() + "</Transaction Time>");
        // Fields come out in hashtable enumeration order, which need not match the order they were
        // set.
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
        buff.append("\r\n</ExchMsg>");
        return buff.toString();
    }
}
