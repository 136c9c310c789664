// Stand-in for the Kingdee Cosmic platform (kd.bos): sessions: a CSRF token per session, in memory, members this app calls only.
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    /** 会话的 CSRF 令牌，同一会话不变 */
    public static String getCSRFTokenValue(String sessionId) {
        return TOKENS.computeIfAbsent(String.valueOf(sessionId), k -> UUID.randomUUID().toString().replace("-", ""));
    }
}
