/*
 * Response built on the base message class that adds only an error string. Its toString writes the
 * error as its own element after the transaction time and before the fields, under the same
 * Service tag that OriginalRequest uses.
 */
package com.jalrolix.common.message;

import java.util.Enumeration;

public class OriginalResponse extends OriginalViettelMsg implements ViettelResponse
{

    private static final long serialVersionUID = 20091403111405L;
    /**
     * Null means no error, and then no Error element is printed.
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
        buff.append("<Service Id=" + getId());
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
        if (error != null)
        {
            buff.append("\r\n\t<Error>" + error + "</Error>");
        }
        // Fields follow in hashtable enumeration order.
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
        buff.append("\r\n</Service>");
        return buff.toString();
    }
}
