/*
 * Requests that create or fill their matching response with routing values.
 */
package com.jalrolix.common.message;

public interface ViettelRequest extends ViettelMessage
{
    public <T extends ViettelResponse> T createResponse();

    public void fillResponse(ViettelResponse response);
}
