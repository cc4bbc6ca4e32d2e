package com.belvinix.service.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * RequestSender 的回调: 每个请求的应答交给发出它的监听者
 */
public interface ResponseListener {
	/** 请求的应答，应答为空时 data 为 null */
	void onReponse(Object requestId, InputStream data) throws IOException;

	/** 下载文件的回调(HttpServiceImpl 把所有应答都交给 onReponse)，不需要的监听者不必实现 */
	default void onFileDownloaded(Object requestId, InputStream data) throws IOException {
	}
}
