/*
 * Static helpers for a single sign-on client: reflective access to methods, constructors and
 * fields, rebuilding a request's query string, and choosing a whitelisted server IP. getIP
 * resolves a host or address and scores each resolved address against a comma-separated whitelist
 * with match. getCasServerIp applies that to the server name first and then to the remote address.
 * initCasServerIP and getAllCasServerInetAddress use the reflective helpers to place whitelist
 * addresses, relabelled with a given host name, into InetAddress's internal address cache.
 */
package cn.drarara.framework.sso.client.utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class Tool {

	/**
	 * Looks only at methods declared on the object's own runtime class, not inherited ones, and
	 * lifts access checks before invoking.
	 */
	public static Object execMethod(Object obj, String methodName,
			Class[] paramClass, Object[] paramValue) throws Exception {
		Method m = obj.getClass().getDeclaredMethod(methodName, paramClass);
		m.setAccessible(true);
		return m.invoke(obj, paramValue);
	}

	/**
	 * Uses the no-argument constructor even when it is private.
	 */
	public static Object getInstance(Class clazz) throws Exception {
		Constructor c = clazz.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	public static Object get(Object obj, String fieldName) throws Exception {
		Field field = getField(obj.getClass(), fieldName);
		field.setAccessible(true);
		return field.get(obj);
	}

	/**
	 * Walks up the superclass chain until a class declares the field; for a name that no class
	 * declares, the search reaches a null class and ends in a NullPointerException.
	 */
	public static Field getField(Class clazz, String fieldName) throws Exception {
		try{
			return clazz.getDeclaredField(fieldName);
		}catch(Exception e){
			return getField(clazz.getSuperclass(), fieldName);//递归查找父类
		}
	}

	public static void set(Object obj, String fieldName, Object fieldValue)
			throws Exception {
		Field field = getField(obj.getClass(), fieldName);
		field.setAccessible(true);
		field.set(obj, fieldValue);
	}

	/**
	    * 得到除ticket外的所有请求参数,参数名和值按UTF-8编码
	    */
		public static String getParameters(HttpServletRequest request) throws UnsupportedEncodingException{
			// Each value of a multi-valued parameter becomes its own pair, and pairs follow the
			// map's key order, so a=1, b=[x,y] and ticket=t give a=1&b=x&b=y.
			Map map=request.getParameterMap();
			StringBuffer sbf=new StringBuffer();
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				String key = (String) it.next();
				if(key.equals("ticket")) continue;
				String[] values = (String[])map.get(key);
				if(values!=null){
					for(String v:values){
						sbf.append(sbf.length()==0?"":"&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(v, "UTF-8"));
					}
				}
		    }
			return sbf.toString();
		}
		
		/**
	     * 通过ServerName生成CasServerIp,生成规则是：对IP进行分段匹配计数。
	     * 与白名单Ip匹配度最高的IP将被返回，ServerName无匹配时改用请求的远程地址
	     */
		public static String getCasServerIp(HttpServletRequest request,String casServerHostIPS) throws ServletException{
			//将IP设为服务器域名或IP
			String sip = getIP(casServerHostIPS, request.getServerName())==null?
					getIP(casServerHostIPS, request.getRemoteAddr()):
					getIP(casServerHostIPS, request.getServerName());
			
			// Reached when resolving failed or when neither the server name nor the remote address
			// scores above zero against the whitelist.
			if(sip == null)
				throw new ServletException("非法的域名:"+request.getServerName()+"或受限的IP:"+request.getRemoteAddr());
			return sip;
		}
		
		/**
	     * 初始化CasServerIP。将CasServerIP放入InetAddress缓存
	     */
		public static void initCasServerIP(String CN,String casServerHostIPS) throws ServletException{
			try {
				// Reaches the JDK's private addressCache through a fresh InetAddress and calls its
				// get and put by name; any reflective failure, such as a missing field or method,
				// is rethrown as ServletException.
				InetAddress inet = (InetAddress)getInstance(InetAddress.class);
					Object addressCache = get(inet,"addressCache");
			
					Object obj = execMethod(addressCache,"get",new Class[]{String.class},new Object[]{CN});
					// The cache is written only when it holds no entry for CN, so an existing
					// entry is left unchanged.
					if(obj == null){
						InetAddress[] sia = getAllCasServerInetAddress(CN, casServerHostIPS);
						
						execMethod(addressCache,"put",new Class[]{String.class,Object.class},new Object[]{CN,sia});
					}
					
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
		
		/**
		 * Resolves each comma-separated entry and overwrites its private hostName and
		 * canonicalHostName with CN, so every address reports that name; one failing entry aborts
		 * the whole call.
		 */
		public static InetAddress[] getAllCasServerInetAddress(String CN,String casServerHostIPS) throws ServletException{
			
			
				List<InetAddress> list = new ArrayList<InetAddress>();
				String[] ips = casServerHostIPS.split(",");
				try {
					for (int i = 0; i < ips.length; ++i) {
						//add ip
						InetAddress sia = InetAddress.getByName(ips[i]);
						
						set(sia,"canonicalHostName",CN);//设置域名
						set(sia,"hostName",CN);
						
						list.add(sia);
					}
				} catch (Exception e) {
					throw new ServletException(e);
				}
				InetAddress[] array = new InetAddress[list.size()];
				list.toArray(array);
				return array;
		}

		
		
		/**
	     * 将登入的IP（或域名解析出的IP）与白名单里的IP逐段从前向后匹配，
	     * 以连续相同的段数作为匹配度，返回匹配度最高的白名单IP；无匹配时返回null。
	     */
		public static String getIP(String iptable,String ip) throws ServletException{
			/**
			 * 白名单IP以逗号分隔
			 */
			String[] sia = iptable.split(",");

			// A dotted IPv4 string is resolved as a literal, and anything else is looked up as a
			// host name. Loopback and localhost are swapped for all addresses of the local host
			// name, so the whitelist is compared with the machine's own addresses.
			InetAddress[] aipia = null;
			try {
				//兼容IP及域名
				if(ip.matches("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)")){
					if(ip.equals("127.0.0.1"))
						aipia = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
					else
					aipia = new InetAddress[]{InetAddress.getByName(ip)};
				}else{
					if(ip.equals("localhost"))
						aipia = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
					else
					aipia = InetAddress.getAllByName(ip);
				}
				
			} catch (UnknownHostException e) {
				e.printStackTrace();
				// An unresolvable name yields null, the same result as no match.
				return null;
			}
			String[] ipia = new String[aipia.length];
			int k = 0;
			for (InetAddress a : aipia)
				ipia[k++] = a.getHostAddress();
			// Keyed by score, so two whitelist entries with the same score collide, and the one
			// met last in the loops is kept.
			Map<Integer, String> ipmap = new HashMap<Integer, String>();
			for (int j = 0; j < ipia.length; ++j)
				for (int i = 0; i < sia.length; ++i) {
					int mr = match(sia[i], ipia[j]);
					if (mr > 0)
						ipmap.put(mr, sia[i]);
				}
			List<Integer> list = new ArrayList<Integer>(ipmap.keySet());
			if (list.size() == 0)
				return null;
			// The ascending sort puts the highest score last.
			Collections.sort(list);

			return ipmap.get(list.get(list
					.size() - 1));//返回匹配度最高的一项

		}

		public static int match(String sip, String lip) {
			String[] s = sip.split("[.]");
			String[] l = lip.split("[.]");
			int ret = -1;
			for (int i = 0; (i < s.length) && (s[i].equals(l[i])); ++i) {
				ret = i;
			}
			return ret + 1;
		}

	
}
