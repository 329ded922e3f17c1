package com.obronex.OfflinePOSService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {


    @Autowired
    SocketLoginHandler socketLoginHandler;

    @Autowired
    SocketPayHandler socketPayHandler;

    @Autowired
    SocketDetailsHandler socketDetailsHandler;

    @Autowired
    SocketDiagInfoHandler socketDiagInfoHandler;

    @Autowired
    SocketHistoryHandler socketHistoryHandler;

    @Autowired
    SocketRebootHandler socketRebootHandler;

    @Autowired
    SocketVoidHandler socketVoidHandler;

    @Autowired
    SocketSetTimeHandler socketSetTimeHandler;

    @Autowired
    SocketRefundHandler socketRefundHandler;

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(socketLoginHandler, "/login").setAllowedOrigins("*");
        registry.addHandler(socketPayHandler, "/pay").setAllowedOrigins("*");
        registry.addHandler(socketDetailsHandler, "/details").setAllowedOrigins("*");
        registry.addHandler(socketDiagInfoHandler, "/diag_info").setAllowedOrigins("*");
        registry.addHandler(socketHistoryHandler, "/history").setAllowedOrigins("*");
        registry.addHandler(socketRebootHandler, "/reboot").setAllowedOrigins("*");
        registry.addHandler(socketVoidHandler, "/void").setAllowedOrigins("*");
        registry.addHandler(socketSetTimeHandler, "setTime").setAllowedOrigins("*");
        registry.addHandler(socketRefundHandler, "/refund").setAllowedOrigins("*");
    }

}
