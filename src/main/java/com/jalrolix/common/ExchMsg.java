package com.jalrolix.common;

import java.util.Enumeration;

/**
 * <code>ExchMsg</code> is an exchange message carrying an exchange id and type.
 * 
 * <br>
 * A registered listener is notified when the response of the message is created.
 */
public class ExchMsg extends OriginalViettelMsg{

    private static final long serialVersionUID = 20091403111401L;
    private String exchId;
    private String exchType;

    /**
     * The message is sended syncronous or not
     */
    private boolean synchronous;

    private String description;
    private String original;
    private boolean direction;

    private OnResponseListener listeners = null;

    public boolean getDirection() {
        return direction;
    }

    public void setDirection(boolean val) {
        direction = val;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param val the description to set
     */
    public void setDescription(String val) {
        description = val;
    }

    /**
     * @return the exchId
     */
    public String getExchId() {
        return exchId;
    }

    /**
     * @param val the exchId to set
     */
    public void setExchId(String val) {
        exchId = val;
    }

    /**
     * @return the exchType
     */
    public String getExchType() {
        return exchType;
    }

    /**
     * @param val the exchType to set
     */
    public void setExchType(String val) {
        exchType = val;
    }

    /**
     * @return the original
     */
    public String getOriginal() {
        return original;
    }

    /**
     * @param val the original of message to set
     */
    public void setOriginal(String val) {
        original = val;
    }

    /**
     * @return the synchronous
     */
    public boolean isSynchronous() {
        return synchronous;
    }

    /**
     * @param val the synchronous to set
     */
    public void setSynchronous(boolean val) {
        synchronous = val;
    }

    @Override
    public ViettelMsg getResponse() {
        ExchMsg response = new ExchMsg();
        response.setClientId(clientId);
        response.setSystemTrace(systemTrace);
        response.setCommand(command);
        response.setExchId(exchId);
        response.setExchType(exchType);        
        response.setProperties(properties);
        dispatchEvent();
        return response;
    }

    public void addOnResponseListener( OnResponseListener listener) {
        this.listeners = listener;
    }

    private void dispatchEvent() {
        if (listeners != null) {
            notifyListener(listeners, new OnResponseEvent(this));
        }
    }

    private void notifyListener( final OnResponseListener listener, final OnResponseEvent event) {
        listener.exeEvent(event);
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("<ExchMsg Id='" + getId());
        buff.append("'");
        buff.append(" SystemTrace='" + systemTrace + "'");
        if (clientId != null) {
            buff.append(" ClientId='" + clientId + "'");
        }
        if(command != null)
        {
            buff.append(" Command='" + command + "'");
        }

        if (exchId != null) {
            buff.append(" ExchId='" + exchId + "'");
        }
        if (exchType != null) {
            buff.append(" ExchType='" + exchType + "'");
        }        
        buff.append('>');
        buff.append("\r\n\t<TransactionTime>" + getTransactionTime() + "</TransactionTime>");
        if (error != null) {
            buff.append("\r\n\t<Error>" + error + "</Error>");
        }
        if (description != null) {
            buff.append("\r\n\t<Description>" + description + "</Description>");
        }

        if (fields.size() > 0) {
            for (Enumeration<String> e = getKeys(); e.hasMoreElements();) {
                String key = e.nextElement();
                Object value = get(key);
                if (key != null && value != null) {
                    buff.append("\r\n\t<" + key + ">" + value + "</" + key + ">");
                }
            }
        }

        if (original != null) {
            buff.append("\r\n\t<Original>" + original + "</Original>");
        }
        buff.append("\r\n</ExchMsg>");
        return buff.toString();
    }
}
