/*
 * Starts the Spring Boot web service that hosts the WebSocket endpoints.
 */
package com.obronex.OfflinePOSService;

import java.util.Collections;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(Application.class);
        // Default only: a server.port set in configuration or on the command line overrides 8080.
        app.setDefaultProperties(Collections.singletonMap("server.port", "8080"));
        app.run(args);
    }
}
