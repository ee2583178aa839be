package com.jalrolix.common.message;

import java.util.Enumeration;

/**
 * Response form of the exchange message, adding an exchange type, an error, a description and the
 * original text. Its toString extends the exchange header with the type and error, prints the
 * description on its own line before the fields, and always ends with the original text.
 */
public class ExchResponse extends ExchMsg implements ViettelResponse
{

    private static final long serialVersionUID = 20091403111406L;
    protected String exchType;
    /**
     * Null until setOriginal is called.
     */
    private String original = null;
    /**
     * Null means no error and no Error entry in the header.
     */
    protected String error;
    protected String description;

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public String getDescription()
    {
        return description;
    }

    public String getExchType()
    {
        return exchType;
    }

    public void setExchType(String exchType)
    {
        this.exchType = exchType;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setOriginal(String original)
    {
        this.original = original;
    }

    public String getOriginal()
    {
        return this.original;
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<ExchResponse Id=" + getId());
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
        // Goes through the getters, which return the same fields the other checks read directly.
        if (getExchId() != null)
        {
            buff.append(", ExchId=" + getExchId());
        }
        if (getExchType() != null)
        {
            buff.append(", ExchType=" + getExchType());
        }
        // The error goes inside the opening tag here, whereas OriginalResponse prints it as a
        // child element.
        if (error != null)
        {
            buff.append(", Error=" + error);
        }
        buff.append('>');
        buff.append("\r\n\t<Transaction Time>" + getTransactionTime() + "</Transaction Time>");
        if (description != null)
        {
            buff.append("\r\n\t<Description>" + description + "</Description>");
        }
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
        // Unlike the other parts, this is printed even when unset, as the text null between the
        // tags.
        buff.append("\r\n\t<Original>" + original + "</Original>");
        buff.append("\r\n</ExchResponse>");
        return buff.toString();
    }
}
