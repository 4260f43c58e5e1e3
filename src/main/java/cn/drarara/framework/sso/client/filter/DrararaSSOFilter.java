/*
 * Servlet filter that puts an application behind CAS-style single sign-on. init reads the
 * configuration, collects every missing required value, and fails once with all of them. doFilter
 * lets exempt paths through and sends logout URLs to the CAS server. It passes sessions that
 * already carry the assertion marker and sends other requests to the CAS login page. When a
 * request comes back with a ticket, the ticket is validated against the server, the configured
 * SimulateLogon class runs, the ticket is mapped to the session and the client is redirected
 * again. A static session mapping storage ties tickets to sessions, so a POSTed logoutRequest can
 * invalidate the matching session.
 */
package cn.drarara.framework.sso.client.filter;

import cn.drarara.framework.sso.client.SimulateLogon;
import cn.drarara.framework.sso.client.session.HashMapBackedSessionMappingStorage;
import cn.drarara.framework.sso.client.session.SessionMappingStorage;
import cn.drarara.framework.sso.client.utils.DrararaTrustManager;
import cn.drarara.framework.sso.client.utils.Tool;
import cn.drarara.framework.sso.client.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * CAS认证服务器过滤器
 */
public class DrararaSSOFilter implements Filter { 
    /**
     * Comma-free raw value handed to Tool.getCasServerIp, which picks the host used in every CAS
     * URL built by constructCasServiceUrl.
     */
    private String casServerHostIPS;//CAS服务器安全认证主机IP列表
    /**
     * Used as the port of every CAS URL, whether the protocol is http or https.
     */
    private String casServerSSLPort;//CAS服务器安全认证端口
    private String casServerName;//CAS服务器WEB服务名

    private String clientServiceURI;//客户端服务请求路径,包含文件名

    /**
     * Fully qualified name of a SimulateLogon subclass, instantiated by reflection on each ticket
     * login.
     */
    private String simulateLogonClass = "";//客户端模拟登录类
    
    private String keyStoreFile;//证书密钥库
    private String keyStorePass;//证书密钥库密码

    /**
     * Stays null until assertNotNull records a first missing value; init throws if it holds any
     * entries.
     */
    private List initErrorList;//初始化错误列表
    
      
    /**
     * When true, the configured encoding replaces the request's own; when false, it is only
     * applied to requests that declare none.
     */
    protected boolean ignore = true;
    protected String encoding;
    /**
     * Chooses http or https for CAS URLs and decides whether key store settings are required.
     */
    protected boolean encryptedCommunication = false;//是否使用安全协议 https或http
    private String inNetIP;//认证服务器地址
    
    private String extName = "";//请求地址的扩展名
    /**
     * Filled from the session on each request and used as the background attribute of the error
     * page.
     */
    private String bgname = "";//背景图片标识
    
    //不加身份验证的路径集(非映射形式)
    HashSet noprotect = new HashSet();
    
    /**
     * Each assertNotNull call only records a message, so init keeps reading all parameters and
     * reports every missing one together at the end.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    	this.filterConfig = filterConfig;
    	
    	//是否使用安全协议
    	String ec = filterConfig.getInitParameter("encryptedCommunication");
    	// Any value other than "true", in any case, leaves plain http in use.
    	if(ec!=null && ec.equalsIgnoreCase("true")) encryptedCommunication = true;
    	
    	log("encryptedCommunication:"+encryptedCommunication+":ec:"+ec);
        //CAS认证服务器主机IP列表
        casServerHostIPS = filterConfig.getInitParameter("casServerHostIPS");
        assertNotNull(casServerHostIPS, "CAS认证服务器主机IP列表不能为空");

        //CAS服务器安全认证端口
        casServerSSLPort = filterConfig.getInitParameter("casServerSSLPort");
        assertNotNull(casServerSSLPort, "CAS认证服务器安全认证端口不能为空");
        
        //CAS认证服务器WEB服务名
        casServerName = filterConfig.getInitParameter("casServerName");
        assertNotNull(casServerName, "CAS认证服务器WEB服务名称不能为空");
        
        //客户端服务请求路径
        clientServiceURI = filterConfig.getInitParameter("clientServiceURI");
        
        //证书密钥库配置
        if(encryptedCommunication){
        	// The key store is only required when https is on; with http these fields stay null.
        	keyStoreFile = filterConfig.getInitParameter("keyStoreFile");
        	assertNotNull(keyStoreFile, "证书秘钥 库名称不能为空");
        	
        	keyStorePass = filterConfig.getInitParameter("keyStorePass");
        	assertNotNull(keyStorePass, "证书秘钥 库密码不能为空");
        	
        }
        
        //模拟登录类
        simulateLogonClass = filterConfig.getInitParameter("simulateLogonClass");
        assertNotNull(simulateLogonClass, "客户端模拟登录类名称不能为空");
        
        //CAS认证服务器主机内网IP
        inNetIP = filterConfig.getInitParameter("inNetIP");
        assertNotNull(inNetIP, "CAS认证服务器主机内网IP不能为空");
        
        // noprotectsurl
        String noprotects = filterConfig.getInitParameter("noprotect");
        if (noprotects != null && !noprotects.trim().equals("")){
        	// Example: "/login.jsp, help.do" gives the set {login.jsp, help.do}. Entries are
        	// compared exactly against the trimmed URI in doFilter, so no pattern matching
        	// applies.
        	String[] sarry = noprotects.split(",");
        	for(String s : sarry){
        		s = s.trim();
        		// A lone "/" is kept as it is, which matches the URI form doFilter produces for
        		// the root path.
        		if(s.startsWith("/") && s.length() > 1)   //去掉前斜杠
        			s = s.substring(1);
        		noprotect.add(s);
        	}
        }
        
        encoding = filterConfig.getInitParameter("encoding");  
        String value = filterConfig.getInitParameter("ignore");  
               
        // A missing value and "true" or "yes" in any case turn ignore on; every other value turns
        // it off.
        if (value == null)  
            ignore = true;  
        else if (value.equalsIgnoreCase("true"))  
            ignore = true;  
        else if (value.equalsIgnoreCase("yes"))  
        	ignore = true;  
        else  
        	ignore =false ;  

        //消出错汇总错误信息
        if(initErrorList!=null && initErrorList.size()>0){
        	// All messages are reported at once, for example "[CAS认证服务器主机IP列表不能为空, ...]".
        	throw new ServletException(initErrorList.toString());
        }
        
    }

	/**
	 * Order matters: exempt paths and logout are handled before any session work, and an existing
	 * assertion is checked before a ticket is looked for.
	 */
	public void doFilter(ServletRequest servletRequest,
            ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
    	HttpServletRequest request = (HttpServletRequest) servletRequest;
    	HttpServletResponse response = (HttpServletResponse) servletResponse;
    	
    	String uri = request.getRequestURI();
    	
    	// The URI is cut down to the part after the context name so it can be compared with the
    	// noprotect entries. Example: name "app" and URI "/app/page.do" give "page.do".
    	String svrname = filterConfig.getServletContext().getServletContextName();
    	if(svrname.equals("/")){
    		if(uri.startsWith("/") && uri.length()>1)
    			uri = uri.substring(1);
    	}else{
    		uri = uri.substring(uri.indexOf(svrname)+svrname.length());
    		if(uri.startsWith("/") && uri.length()>1)
    			uri = uri.substring(1);
    	}
    	
    	log("uri:"+uri+" "+noprotect+" "+ noprotect.contains(uri));
    	//如果uri和不加身份验证的路径集相匹配就直接返回
    	if(noprotect.contains(uri)){
    		filterChain.doFilter(request, response);
    		return;
    	}

    	//请求url中包括logout
        if(request.getRequestURI().toLowerCase().indexOf("logout")!=-1){
        	log("app cal url:"+request.getRequestURI());

        	log("logoutURL:"+constructCasServiceUrl("logout",request,response,null));
        	
        	response.sendRedirect(constructCasServiceUrl("logout",request,response,null));
        	return;
        }

        //支持ISO8859字符集　
        if (ignore || (request.getCharacterEncoding() == null)) {  
            // Local variable shadows the field; it holds whatever selectEncoding returns, and null
            // leaves the request encoding unchanged.
            String encoding = selectEncoding(request);  
            if (encoding != null)  
                request.setCharacterEncoding(encoding);  
        }  


        //CAS单点登录过滤处理
        HttpSession session = request.getSession();
        extName = extName == null ? request.getRequestURI() : extName;
        //取得背景
        if(session.getAttribute("bgnamesession") != null){
        	// On later requests bgname holds the stored value, which is the session id plus
        	// extName. On the first request it holds only the session id.
        	bgname = (String)session.getAttribute("bgnamesession");        
        }else{
        	//取得客户端id 保存
            bgname = session.getId();
            session.setAttribute("bgnamesession",bgname+ (extName != null && !extName.equals("") ? extName : ""));
        }
        // A request whose URI contains this name ends here with no response written and no further
        // filters run.
        if(request.getRequestURI().toLowerCase().indexOf(bgname.toLowerCase())!=-1){
        	return;
        }	
    
        // The marker is the one ssoFirstFilter sets after a successful login. Its presence alone
        // lets the request through.
        String assertion = session != null ? (String) session.getAttribute("_BONC_SSO_ASSERT_") : null;
        
        // Runs before the assertion check, so a server-sent logout POST is handled whatever the
        // state of the current session.
        logoutMonitor(request, response);
        
        if (assertion != null) {
            //继续进行应用过滤器
            filterChain.doFilter(request, response);
            return;
        }

        // No ticket means a fresh visit to be sent to CAS login; a ticket means CAS has redirected
        // the user back here.
        final String ticket = request.getParameter("ticket");
        
        //判断是请求到本服务器的登录请求还是认证服务器返回后的请求
        if (ticket == null || ticket.trim().equals("")) {
            //调用CAS客户端模拟Web应用登录,由CAS来转向认证
        	log("转向认证服务器..................."+constructCasServiceUrl("login",request,response,null));
        	String url = null;
        	try{
        		// A build failure prints the trace and returns without a redirect.
        		// constructCasServiceUrl may already have written an error page.
        		url = constructCasServiceUrl("login",request,response,null);
        	}catch(Exception e){
        		e.printStackTrace();
        		return;
        	}
        	response.sendRedirect(url);
            return;
        }


        //从CAS返回的用户登录请求处理
        ssoFirstFilter(request, response);

        // After login the user goes to clientServiceURI under the context path, unless the query
        // string contains "noportal" in any case or there is no query string. In those cases the
        // user goes back to the requested URL with the parameters Tool.getParameters returns.
        if (clientServiceURI!=null && !clientServiceURI.trim().equals("") && request.getQueryString()!=null && !request.getQueryString().toLowerCase().contains("noportal")) {
            response.sendRedirect(request.getContextPath()+"/"+clientServiceURI);
        } else {
        	String s = Tool.getParameters(request);
			//扩展跳转
        	s = s==null ? "":s;
            response.sendRedirect(request.getRequestURL().toString()+(s.equals("")?"":"?")+s);
        }
        return;
    }

    /**
     * Ignores the request and returns the configured encoding, which may be null.
     */
    protected String selectEncoding(ServletRequest request) {  
        return (this.encoding);  
    }  

    public void destroy() {
    }

    
    /**
     * 注消登录用户相关信息日志
     */
    private void logoutMonitor(HttpServletRequest servletrequest, HttpServletResponse servletresponse){
    	// Only the POST branch uses this session variable; it is then replaced by the session
    	// found through the mapping storage.
    	HttpSession session = servletrequest.getSession();
        
        if ("POST".equals(servletrequest.getMethod())) {
        	//请求是通过表单使用POST请求方式提交过来
            String logoutRequest = servletrequest.getParameter("logoutRequest");
            if (logoutRequest != null && !logoutRequest.trim().equals("")) {
            	// The SessionIndex text is the ticket that ssoFirstFilter used as the mapping key.
            	String sessionIdentifier = XmlUtils.getTextForElement(logoutRequest, "SessionIndex");//logoutRequest中存有用户登录的ticket

            	if (sessionIdentifier != null && !sessionIdentifier.trim().equals("")) {
            		// Removing the mapping and invalidating the session ends that user's login
            		// here, because the assertion marker goes with the session.
            		session = SESSION_MAPPING_STORAGE.removeSessionByMappingId(sessionIdentifier);
                        
            		if (session != null) {
            			session.getId();
            			try {
            				// The session may already be invalid; that exception is deliberately
            				// ignored.
            				session.invalidate();
            			} catch (IllegalStateException e) {
            				//ignore ,session already invalidated!
            			}
            		}
            	}
            }   
        }
    }
    
    
    //注入认证服务器用户到当前应用环境
    private void ssoFirstFilter(HttpServletRequest servletrequest, HttpServletResponse servletresponse) throws ServletException{
    	HttpSession session = servletrequest.getSession();
    	// The ticket is the single validation parameter, sent as "ticket=<value>".
    	String ticket = servletrequest.getParameter("ticket");

    	Map<String,String> map = new HashMap<String,String>();
    	map.put("ticket", ticket);
    	//到CAS服务器验证ticket
    	String user = validUser(servletrequest, servletresponse, map);


    	//从其他网络上验证用户身份，将用户信息注入应用环境中
        try{
        	//模拟用户登录
            ((SimulateLogon)Class.forName(simulateLogonClass).newInstance()).process(user,servletrequest, servletresponse);
        }catch(Exception e){
        	e.printStackTrace();
        	try {
        		// The error page is written in GB2312 to match its meta charset, and the
        		// ServletException is still thrown afterwards.
        		servletresponse.setCharacterEncoding("GB2312");
        		servletresponse.getWriter().write(getErrorInfo(e.getMessage()));
        		servletresponse.flushBuffer();
        	} catch (IOException e1) {
        		e1.printStackTrace();
        	}

        	throw new ServletException(e);
        }

        //采用Session 映射机制，便于进行CAS注销时效时将Session删除
        try {
			//如果存在则删除以前的appSessionId更改为现在的ticket，解决session冲突问题
			SESSION_MAPPING_STORAGE.removeBySessionById(session.getId());
		} catch (Exception e) {
		}

        // Key is the ticket, matching what logoutMonitor looks up from SessionIndex.
        SESSION_MAPPING_STORAGE.addSessionById(ticket, session);
        // Set last, so the marker exists only after validation and simulated login have both
        // succeeded.
        session.setAttribute("_BONC_SSO_ASSERT_","ASSERT");         
    }
    
    /**
     * 获得错误页面的内容
     * @param msg
     * @return
     */
    private String getErrorInfo(String msg){
    	// msg and bgname are put into the HTML as given.
    	StringBuffer s = new StringBuffer();
    	s.append("<HTML>");
    	s.append("<HEAD>");
        s.append(" <TITLE>操作失败</TITLE>");
        s.append("  <meta http-equiv='Content-Type' content='text/html; charset=gb2312' /> ");
        s.append(" </HEAD>");
        s.append(" <BODY background='"+bgname+"'>");
        s.append("  <FORM METHOD=POST ACTION=''>");
        s.append("<center>");
        s.append("\t  <TABLE border=0  width=80%>");
        s.append("\t  <TR>");
        s.append("\t\t\t\t<TD height=50 align=center><h1>出错信息</h1></TD>\t\t");
        s.append("\t  </TR>");
        s.append("\t  <TR>");
        s.append("\t\t<TD height=100 align=left style='font-family:宋体;font-size:16pt'> "+ msg+ "<a href='javascript:history.go(-1)'>返回</a></TD>\t");
        s.append("\t  </TR>");
        s.append("</TABLE>");
        s.append("</center>");
        s.append(" </FORM>");
        s.append("</BODY>");
        s.append("</HTML>");
        return s.toString();
    }


    /**
     * 为防止第三方通过构建https服务直接访问,在读到用户ID时必须去CAS登陆服务器上重新验证ticket
     * @param servletrequest
     * @param servletresponse
     * @param param
     * @return
     * @throws ServletException
     */
    private String validUser(HttpServletRequest servletrequest,HttpServletResponse servletresponse, Map<String,String> param) throws ServletException{

    	// Disconnected in the finally block whether reading succeeds or fails.
    	HttpURLConnection conn = null;//需要显型关闭
    	URL url = null;
    	StringBuffer stringBuffer = new StringBuffer();
    	try{
      		//重构验证地址
        	log("encryptedCommunication:"+encryptedCommunication+" valid url:"+constructCasServiceUrl("validate",servletrequest,servletresponse,param,true));
        	// The validate URL uses the https flag chosen at init and carries the ticket plus the
        	// encoded service URL.
        	url = new URL(constructCasServiceUrl("validate",servletrequest,servletresponse,param,true));
        	Tool.set(url, "host", inNetIP);//设置内网信息
        	
        	if(encryptedCommunication){//使用https认证
            	//如果域名和ip不一致，我们勿略这一验证错误。将所有的链接信任
                HostnameVerifier hv = new HostnameVerifier() {
                    public boolean verify(String urlHostName, SSLSession session) {
                        log("Warning: URL Host: " + urlHostName + " vs. "+ session.getPeerHost());
                        return true;
                    }
                };
                //设置从hv 从而进行验证      
                HttpsURLConnection.setDefaultHostnameVerifier( hv );
                
                //设置服务器上的证书密钥地址
                SSLSocketFactory ssf =  DrararaTrustManager.getInstance(keyStoreFile,keyStorePass).getSSLSocketFactory();
                // Both defaults are static on HttpsURLConnection, so they apply to HTTPS
                // connections opened afterwards in the same JVM, not only to this one.
                HttpsURLConnection.setDefaultSSLSocketFactory(ssf);
                conn = (HttpsURLConnection)url.openConnection();
                
        		log("https***********"+url.toString());
        	}else{//使用http认证
        		conn = (HttpURLConnection)url.openConnection();

        		log("http:*********"+url.toString());
        	}
        	
        	//设置链接超时
        	conn.setConnectTimeout(2000);
        	BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        	log("get inputstream from url"+url.getPath());
        	String line;
        	synchronized(stringBuffer){
    			// Each line is kept with a trailing newline so the reply can be split into lines
    			// again below.
    			while((line=in.readLine())!=null){
        			stringBuffer.append(line);
        			stringBuffer.append("\n");
        		}
    		}
        	
        	
        }catch(Exception e){
        	e.printStackTrace();
        	try {
        		servletresponse.setCharacterEncoding("GB2312");
        		servletresponse.getWriter().write(getErrorInfo(e.getMessage()));
        		servletresponse.flushBuffer();
        	} catch (IOException e1) {
        		e1.printStackTrace();
        	}	
        	// The error page has already been flushed when this exception propagates out of
        	// doFilter.
        	throw new ServletException(e);
        }finally{
        	// Runs after success or failure, so the connection is released either way.
        	if(conn!=null){
        		conn.disconnect();
        	}
        }

    	//获得人员ID支持这种格式：yes\n(userId),不支持yes\n(userId)\n(unitId)
    	String[] sarr = stringBuffer.toString().split("\\n");
    
    	// Example: "yes\nalice\n" splits to ["yes","alice"], because split drops trailing empty
    	// strings, and passes. "yes\nalice\nunit\n" gives three parts and is rejected, as is any
    	// reply whose first line is not exactly "yes".
    	if(sarr.length != 2 || !sarr[0].equals("yes")){
   			try {
   				servletresponse.setCharacterEncoding("GB2312");
   				servletresponse.getWriter().write(getErrorInfo("非法的通行行证"));
   				servletresponse.flushBuffer();
   			} catch (IOException e1) {
   				e1.printStackTrace();
   			}
    		throw new ServletException("非法的ticket");
        }
    	
    	return sarr[1];
    }
    
    /**
     * 构建CAS服务对客户端方法调用的URL地址
     * @param serverUrl  服务方法地址如/validate
     * @param request    servletRequet对象
     * @param response   servletResponse对象
     * @param param      参数(ticket)
     * @return           String(URL地址)
     * @throws ServletException 
     * @throws UnsupportedEncodingException 
     */
    private String constructCasServiceUrl(String serverUrl,HttpServletRequest request,HttpServletResponse response, Map<String,String> param) throws ServletException, UnsupportedEncodingException{
    	// Non-validate calls pass ssl=false; the protocol is chosen from encryptedCommunication
    	// anyway.
    	return constructCasServiceUrl(serverUrl,request,response, param,false);
    }
    
    /**
     * 构建CAS服务对客户端方法调用的URL地址
     * @param serverUrl  服务方法地址如/validate
     * @param request    servletRequet对象
     * @param response   servletResponse对象
     * @param param      参数(ticket)
     * @return           String(URL地址)
     * @throws ServletException 
     * @throws UnsupportedEncodingException 
     */
    private String constructCasServiceUrl(String serverUrl,HttpServletRequest request,HttpServletResponse response, Map<String,String> param, boolean ssl) throws ServletException, UnsupportedEncodingException{
    	String service = "";
    	
    	// The service URL is the address CAS redirects back to: the current URL plus the
    	// parameters from Tool.getParameters.
    	String url = request.getRequestURL().toString();

    	
    	String reqquery = Tool.getParameters(request);
    	reqquery = reqquery == null ? "":reqquery;
    	// encodeURL may add the session id when cookies are not in use. The whole string is then
    	// UTF-8 encoded so it fits into a single service query value.
    	service = response.encodeURL(url+(reqquery.equals("")? "":"?")+reqquery);
    	
    	service = URLEncoder.encode(service, "UTF-8");
    	
    	
    	String paramstr = "";
    	if(param!=null){
    		for(Iterator<String> it = param.keySet().iterator();it.hasNext();){
    			String key = it.next();
    			String value = param.get(key);
    			// Pairs are joined with "&" in HashMap order. Example: {ticket=ST-1} gives
    			// "ticket=ST-1".
    			paramstr+= (paramstr.equals("")?"":"&")+key+"="+value;
    		} 
    	}
    	
    	//获取CAS认证服务器IP
    	String sip = null;
    	try {
			// The server address is chosen per request from casServerHostIPS. On failure the error
			// page is written, then a ServletException is thrown.
			sip = Tool.getCasServerIp(request, casServerHostIPS);
		} catch (Exception e) {
			try {
				response.setCharacterEncoding("GB2312");
				response.getWriter().write(getErrorInfo(e.getMessage()));
				response.flushBuffer();
			} catch (IOException e1) {
				e1.printStackTrace();
			}	
        	throw new ServletException(e);
		}
    	
    	boolean logout = false;
    	if(serverUrl.equals("logout")) logout = true;
    	
    	String protocol = encryptedCommunication ? "https" : "http";
    	return protocol+"://"+sip+":"+casServerSSLPort+"/"+casServerName+"/"+serverUrl+(logout?"":("?"+(paramstr.equals("")?"":paramstr)+"&service="+service));
    }

    /**
     * Records the message instead of throwing, so init can report every missing value together;
     * blank strings count as missing.
     */
    private void assertNotNull(String propValue, String message) throws ServletException {
        if (propValue == null || propValue.trim().equals("")) {
            if(initErrorList == null)initErrorList = new ArrayList();
            initErrorList.add(message);
        }
    }

    
	private void log(Object obj){
	}

	FilterConfig filterConfig;

    /**
     * Static, so every instance of this filter loaded by the same class loader shares one
     * ticket-to-session map.
     */
    private static SessionMappingStorage SESSION_MAPPING_STORAGE = new HashMapBackedSessionMappingStorage();


    /**
     * Gives other code access to the same map that this filter fills and reads.
     */
    public static SessionMappingStorage getSessionMappingStorage()
    {
        return SESSION_MAPPING_STORAGE;
    }
}
