// Stand-in host (not platform API): a stand-in outside system that a scenario starts on 127.0.0.1 (see HostRunner "servers").
package kd.bos.host;

public interface StubServer {
    /** starts on 127.0.0.1 on a free port; returns the base URL, e.g. http://127.0.0.1:41234 */
    String start();

    void stop();

    /** the outside system's own records, from the scenario's "serverData" {name: data}, before the run */
    default void load(com.alibaba.fastjson.JSONObject data) {
        throw new IllegalArgumentException(getClass().getSimpleName() + " takes no serverData");
    }

    /** an HTTP server on 127.0.0.1 on a free port, started, passing every request to handler */
    static com.sun.net.httpserver.HttpServer listen(com.sun.net.httpserver.HttpHandler handler) {
        try {
            com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", handler);
            server.start();
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** what the server was sent, printed under "servers" by its name; null prints nothing */
    default Object received() {
        return null;
    }
}
