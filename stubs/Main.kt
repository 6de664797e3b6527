// Replacement chat server for local runs and tests — NOT the real backend.
// Usage: <port> <adminUsername> <adminPassword>   (port 0 = any free port; binds 127.0.0.1 only)
package com.example.chatty.stubs

fun main(args: Array<String>) {
    if (args.size != 3 || args[0].toIntOrNull() == null) {
        System.err.println("usage: <port> <adminUsername> <adminPassword>")
        kotlin.system.exitProcess(2)
    }
    val server = ChatServer(args[1], args[2])
    server.start(args[0].toInt())
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println(server.url)
    System.out.flush()
    Thread.currentThread().join()
}
