/*
 * Unlock-screen delegate that keeps the default dialog and the server and client error toasts, but
 * routes a no-network failure, together with the lock number, to a Handler supplied by the caller.
 */
package com.obroro.piaoyang.http;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.controller.lock.LockingActivity;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.util.Refer;

public class UnlockHttpDelegate extends DefaultHttpUIDelegate {
	
	private static final long RECHECK = 2000L;

	private int times = 0;
	
	private Handler handler = null;
	
	private String lock_number = null;
	
	public UnlockHttpDelegate(Context context, Refer<Toast> toast, Handler handler, String lockNum) {
		super(context, toast);
		this.handler = handler;
		lock_number = lockNum;
	}

	@Override
	public void end(HttpResponse response) {
		// With no network the lock number goes to the handler as CHECK_LOCK instead of showing
		// the no-network toast.
		if (!response.isSuccessful()) {
			if (response.getStatusCode() == -1) {
				// The message object is the lock number given at construction. The handler passed
				// in must not be null, and the early return means no toast follows.
				handler.obtainMessage(LockingActivity.CHECK_LOCK, lock_number).sendToTarget();
				return;
			} else {
				if (response.getStatusCode() >= 500) {
					toastText(R.string.error_service);
				} else {
					toastText(R.string.error_client);
				}
			}
		}
	}

}
