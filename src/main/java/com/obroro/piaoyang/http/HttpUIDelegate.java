/*
 * UI hooks around one request: showing and hiding a dialog, a final result report, and the handler
 * that results are posted on.
 */
package com.obroro.piaoyang.http;

import com.obroro.piaoyang.common.BaseHandler;
import com.obroro.piaoyang.http.core.HttpResponse;

public interface HttpUIDelegate {
	public void showDialog(String message);
	public void hideDialog(HttpResponse response, String message);
	public void end(HttpResponse response);
	public BaseHandler getResultHandler();	
}
