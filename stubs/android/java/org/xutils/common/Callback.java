/*
 * Working replacement for xUtils 3 (org.xutils), written from the app's calls:
 * the callbacks of x.http(); every method runs on the main looper.
 */
package org.xutils.common;

public interface Callback {

	interface CommonCallback<ResultType> extends Callback {

		/** A 2xx answer. */
		void onSuccess(ResultType result);

		/**
		 * No answer, an answer outside 2xx (isOnCallback false), or an exception thrown by
		 * onSuccess (isOnCallback true).
		 */
		void onError(Throwable ex, boolean isOnCallback);

		void onCancelled(CancelledException cex);

		/** Called last, whatever the outcome. */
		void onFinished();
	}

	class CancelledException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public CancelledException(String detailMessage) {
			super(detailMessage);
		}
	}
}
