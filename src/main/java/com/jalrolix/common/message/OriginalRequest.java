/*
 * Request built directly on the base message class that produces an OriginalResponse.
 * createResponse and fillResponse copy the client id, system trace, command and properties; the
 * transaction time and fields stay on the request. Its toString uses the Service tag, as
 * OriginalResponse does, so the two print alike except for the response's error element.
 */
package com.jalrolix.common.message;

import java.util.Enumeration;

public class OriginalRequest extends OriginalViettelMsg implements ViettelRequest
{

    private static final long serialVersionUID = 20091403111402L;

    @Override
    public OriginalResponse createResponse()
    {
        // The new response gets its own id from the shared counter, not this request's id.
        OriginalResponse response = new OriginalResponse();
        response.setClientId(clientId);
        response.setSystemTrace(systemTrace);
        response.setCommand(command);
        response.setProperties(properties);
        return response;
    }

    public void fillResponse(ViettelResponse response)
    {
        response.setClientId(clientId);
        response.setSystemTrace(systemTrace);
        response.setCommand(command);
        // putAll merges into the response's existing properties and overwrites keys present in
        // both.
        response.setProperties(properties);
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        // The Service tag, not the class name, labels this message.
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
