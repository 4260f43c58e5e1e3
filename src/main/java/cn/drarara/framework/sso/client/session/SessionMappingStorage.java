/*
 * Declares storage for HTTP sessions registered under a mapping id, removable either by that
 * mapping id or by session id.
 */
package cn.drarara.framework.sso.client.session;

import javax.servlet.http.HttpSession;

public interface SessionMappingStorage
{
	HttpSession removeSessionByMappingId(String mappingId);

	void removeBySessionById(String sessionId);

	void addSessionById(String mappingId, HttpSession session);

}
