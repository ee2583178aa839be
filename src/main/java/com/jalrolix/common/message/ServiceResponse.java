/*
 * Response form of the service message, adding an error string that is shown in the header after
 * the message type. OriginalResponse prints its error as a child element instead, so the two
 * formats differ there.
 */
package com.jalrolix.common.message;

import java.util.Enumeration;

public class ServiceResponse extends ServiceMsg implements ViettelResponse
{

    private static final long serialVersionUID = 20091403111404L;
    /**
     * Null means no error, and then it is left out of the header.
     */
    protected String error;

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<ServiceResponse Id=" + getId());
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
        if (error != null)
        {
            buff.append(", Error=" + error);
        }
        buff.append('>');
        buff.append("\r\n\t<Transaction Time>" + getTransactionTime() + "</Transaction Time>");

        // Fields follow in hashtable enumeration order, one per line.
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
        buff.append("\r\n</ServiceResponse>");
        return buff.toString();
    }
}
