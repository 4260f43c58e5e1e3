package cn.drarara.framework.sso.client.session;

import javax.servlet.http.HttpSession;

public abstract interface SessionMappingStorage
{
	public abstract HttpSession removeSessionByMappingId(String mappingId);

	public abstract void removeBySessionById(String sessionId);

	public abstract void addSessionById(String mappingId, HttpSession session);

}
