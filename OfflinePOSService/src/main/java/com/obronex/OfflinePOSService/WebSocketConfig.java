/*
 * Maps each operation to its own WebSocket path and applies one origin list to all of them. Spring
 * injects the nine handler singletons and the origin list, then calls registerWebSocketHandlers
 * once at startup. Every connection to a path is served by the shared handler for that path, which
 * keeps no per-connection state in fields. Clients pick the operation by path and send one JSON
 * request per connection.
 */
package com.obronex.OfflinePOSService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    // Web page origins let in besides the service's own; clients that send no Origin are let in.
    @Value("${obronex.allowed-origins}")
    String[] allowedOrigins;

    /**
     * Handlers are injected rather than constructed so that Spring fills in their app key and
     * environment values.
     */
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
        // The same origin list is applied to each path, so adding an origin in configuration opens
        // all nine endpoints to it.
        registry.addHandler(socketLoginHandler, "/login").setAllowedOrigins(allowedOrigins);
        registry.addHandler(socketPayHandler, "/pay").setAllowedOrigins(allowedOrigins);
        registry.addHandler(socketDetailsHandler, "/details").setAllowedOrigins(allowedOrigins);
        registry.addHandler(socketDiagInfoHandler, "/diag_info").setAllowedOrigins(allowedOrigins);
        registry.addHandler(socketHistoryHandler, "/history").setAllowedOrigins(allowedOrigins);
        registry.addHandler(socketRebootHandler, "/reboot").setAllowedOrigins(allowedOrigins);
        registry.addHandler(socketVoidHandler, "/void").setAllowedOrigins(allowedOrigins);
        registry.addHandler(socketSetTimeHandler, "setTime").setAllowedOrigins(allowedOrigins);
        registry.addHandler(socketRefundHandler, "/refund").setAllowedOrigins(allowedOrigins);
    }

}
