/*
 * Keeps a two-way index between mapping IDs and HttpSessions, so a session can be unlinked by its
 * own ID or by its mapping ID; synchronized methods update both maps together.
 */
package cn.drarara.framework.sso.client.session;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * 基于HashMap的ticket与Session映射存储
 */
public class HashMapBackedSessionMappingStorage implements SessionMappingStorage {

	//ticket到Session的映射
	private final Map<String, HttpSession> MANAGED_SESSIONS = new HashMap<String, HttpSession>();

	//SessionId到ticket的映射
	private final Map<String, String> ID_TO_SESSION_KEY_MAPPING = new HashMap<String, String>();

	/**
	 * Re-adding a session under a new mapping ID rewrites its reverse entry, while the old mapping
	 * ID still points to it.
	 */
	public synchronized void addSessionById(String mappingId, HttpSession session) {
		ID_TO_SESSION_KEY_MAPPING.put(session.getId(), mappingId);
		MANAGED_SESSIONS.put(mappingId, session);
	}

	public synchronized void removeBySessionById(String sessionId) {
		String key = ID_TO_SESSION_KEY_MAPPING.remove(sessionId);
		if (key != null)
			MANAGED_SESSIONS.remove(key);
	}

	public synchronized HttpSession removeSessionByMappingId(String mappingId) {
		HttpSession session = MANAGED_SESSIONS.remove(mappingId);
		if (session != null)
			ID_TO_SESSION_KEY_MAPPING.remove(session.getId());
		return session;
	}
}
