/*
 * Messages that additionally carry an error string for a reply.
 */
package com.jalrolix.common.message;

public interface ViettelResponse extends ViettelMessage
{
    public void setError(String error);

    public String getError();
}
