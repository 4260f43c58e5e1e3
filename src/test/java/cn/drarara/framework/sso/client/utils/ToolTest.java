/*
 * Unit test of how Tool.getIP chooses among whitelist entries.
 */
package cn.drarara.framework.sso.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ToolTest {

	//白名单中与地址前段相同段数最多的一项胜出,无相同段时返回null
	@Test
	public void getIPPicksTheLongestLeadingMatch() throws Exception {
		String whitelist = "10.9.9.9,10.2.3.4,10.2.7.7";
		assertEquals("10.2.3.4", Tool.getIP(whitelist, "10.2.3.200"));
		assertEquals("10.2.7.7", Tool.getIP(whitelist, "10.2.7.1"));
		assertNull(Tool.getIP(whitelist, "192.168.3.4"));
	}
}
