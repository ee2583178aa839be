/*
 * Extends the base message with a message type string, shown in the header as Msg Type when it is
 * set. ServiceRequest and ServiceResponse build on this type.
 */
package com.jalrolix.common.message;

import java.util.Enumeration;

public class ServiceMsg extends OriginalViettelMsg
{

    private static final long serialVersionUID = 20091403111403L;
    /**
     * Null by default and then left out of toString.
     */
    protected String msgType;

    public String getMsgType()
    {
        return msgType;
    }

    public void setMsgType(String msgType)
    {
        this.msgType = msgType;
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<ServiceMsg Id=" + getId());
        buff.append(",SystemTrace=" + systemTrace);

        if (clientId != null)
        {
            buff.append(", ClientId=" + clientId);
        }
        if (command != null)
        {
            buff.append(", Command=" + command);
        }
        if (msgType != null)
        {
            buff.append(", Msg Type=" + msgType);
        }        
        buff.append('>');
        buff.append("\r\n\t<Transaction Time>" + getTransactionTime() + "</Transaction Time>");
        // Fields are printed one per line in hashtable enumeration order.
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
        buff.append("\r\n</ServiceMsg>");
        return buff.toString();
    }
}
