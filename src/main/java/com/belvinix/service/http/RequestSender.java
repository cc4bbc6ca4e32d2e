package com.belvinix.service.http;

import java.io.InputStream;

/**
 * HTTP 请求队列(HttpServiceImpl): 请求在工作线程上依次发出，应答交给各自的 ResponseListener
 */
public interface RequestSender {
	/**
	 * @param urlParts [0]路径前缀, [1]参数, [2]上传的表单字段名(可无)
	 * @param upload 上传的内容，没有时为 null
	 * @param reqType REQUEST_TYPE_DATA / DIRECT / RESIZED_IMAGE / AUDIO
	 * @param serverType SERVER_TYPE_LOCATION / ADSYSTEM / TEST，其余为网关
	 * @return 请求id
	 */
	Object request(ResponseListener listener, String[] urlParts, InputStream upload, String reqType, String serverType);

	/** 取消一个未完成的请求 */
	void removeRequest(Object requestId);

	/** 取消一个监听者的全部请求 */
	void cancelRequests(ResponseListener listener);

	void start();

	void stop();

	/** 退出登录时忘掉 token 和用户 */
	void clearState();

	/** 登录完成前(注册上传、登录后的第一次取资料)也带上登录 cookie */
	void setForceCookie(boolean forceCookie);

	boolean relogin();

	StringBuilder currentBaseUrl();
}
