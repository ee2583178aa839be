/*
 * Request form of the exchange message that builds or fills the matching ExchResponse.
 * createResponse starts a new response and fillResponse writes into one the caller supplies; both
 * copy the client id, system trace, command and properties. Neither copies the exchange id,
 * synchronous flag, transaction time or fields, so the caller sets those on the response.
 */
package com.jalrolix.common.message;

import java.util.Enumeration;

public class ExchRequest extends ExchMsg implements ViettelRequest
{

    private static final long serialVersionUID = 20091403111407L;

    @Override
    public ExchResponse createResponse()
    {
        // The new response takes its own id from the shared counter and has no transaction time
        // until one is set.
        ExchResponse response = new ExchResponse();
        response.setClientId(clientId);
        response.setSystemTrace(systemTrace);
        response.setCommand(command);
        // The entries are added into the response's own table, so later changes to this request's
        // table do not reach it, though the value objects are shared.
        response.setProperties(properties);
        return response;
    }

    public void fillResponse(ViettelResponse response)
    {
        response.setClientId(clientId);
        response.setSystemTrace(systemTrace);
        response.setCommand(command);
        // Merged into what the response already holds; where a key is in both tables, this
        // request's value replaces the response's.
        response.setProperties(properties);
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<ExchRequest Id=" + getId());
        buff.append(",SystemTrace=" + systemTrace);
        // The flag is always printed, while the ids below are printed only when set.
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
        buff.append("\r\n</ExchRequest>");
        return buff.toString();
    }
}
