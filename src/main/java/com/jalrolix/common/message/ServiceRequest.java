/*
 * Request form of the service message that produces a ServiceResponse. createResponse and
 * fillResponse copy the client id, system trace, command and properties, setting them in a
 * different order with no effect on the result, since each setter writes a separate field. Neither
 * copies the message type, transaction time or fields.
 */
package com.jalrolix.common.message;

import java.util.Enumeration;

public class ServiceRequest extends ServiceMsg implements ViettelRequest
{
    private static final long serialVersionUID = 20091403111408L;

    @Override
    public ServiceResponse createResponse()
    {
        // The response takes a fresh id from the shared counter.
        ServiceResponse response = new ServiceResponse();
        response.setClientId(clientId);        
        response.setCommand(command);
        // The properties are copied into the response's own table, so later changes here do not
        // reach it.
        response.setProperties(properties);
        response.setSystemTrace(systemTrace);
        return response;
    }

    public void fillResponse(ViettelResponse response)
    {
        response.setClientId(clientId);
        response.setSystemTrace(systemTrace);
        response.setCommand(command);
        // Keys that already exist in the response are overwritten with this request's values.
        response.setProperties(properties);
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<ServiceRequest Id=" + getId());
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
        buff.append("\r\n</ServiceRequest>");
        return buff.toString();
    }
}
