package com.belvinix.service.http;

import java.io.InputStream;

/**
 * 排队中的一个请求
 */
public class RequestData {
	/** [0]路径前缀, [1]参数 */
	public String[] urlParts;
	public String reqType;
	public String serverType;
	/** 上传的内容(multipart) */
	public InputStream upload;
	/** 作为表单字段发送的参数: 参数 + "&device=..." */
	public String params;
	/** 上传内容的表单字段名 */
	public String uploadField;
}
