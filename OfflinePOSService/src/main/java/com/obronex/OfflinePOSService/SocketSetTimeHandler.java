/*
 * Forwards the username and date-time from a SetTimeRequest payload to the SDK's setTime call,
 * once per WebSocket message. A fresh SDK is configured from the injected app key and environment
 * with a timeout value of 70. Progress events are relayed as status:text frames, and the
 * NullResponse is returned as JSON before the session closes.
 */
package com.obronex.OfflinePOSService;

import com.obronex.OfflinePOSSDK.SDK;
import com.obronex.OfflinePOSSDK.helper.PaxDeviceManager;
import com.obronex.OfflinePOSSDK.model.NullResponse;
import com.google.gson.Gson;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class SocketSetTimeHandler extends TextWebSocketHandler {

    @Value("${obronex.appkey}")
    private String appKey;

    @Value("${obronex.environment}")
    private String environment;

    @Override
    public void handleTextMessage(final WebSocketSession session, TextMessage message) throws InterruptedException, IOException {

        SetTimeRequest setTimeRequest = new Gson().fromJson(message.getPayload(), SetTimeRequest.class);
        SDK sdk = new SDK(appKey);
        sdk.setEnvType(environment);
        sdk.setTimeout(70);
        // The date-time value goes to the SDK exactly as Gson read it from the payload.
        NullResponse response = sdk.setTime(setTimeRequest.getUsername(), setTimeRequest.getDateTime(), new PaxDeviceManager.IProgressListener() {
            @Override
            public void onProgress(int status, String message) {
                try {
                    session.sendMessage(new TextMessage(String.valueOf(status) + ":" + message));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        session.sendMessage(new TextMessage(new Gson().toJson(response)));
        session.close();
    }

}
