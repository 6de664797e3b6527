/*
 * Lists the three WebSocket connection states: disconnected, connecting and connected.
 */
package com.example.chatty.data.ws

enum class WsConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
