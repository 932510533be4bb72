package com.pelnovia.heis.server;

import javax.websocket.server.ServerEndpointConfig;

/**
 * Endpoint'lerin konfigurator'u; varsayilan davranis degistirilmez.
 */
public class ServerConfigurator extends ServerEndpointConfig.Configurator {
}
