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
}
