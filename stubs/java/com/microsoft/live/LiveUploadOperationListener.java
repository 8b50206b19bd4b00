package com.microsoft.live;

/**
 * Stand-in for the Live SDK's upload listener.
 */
public interface LiveUploadOperationListener {
	void onUploadCompleted(LiveOperation operation);

	void onUploadFailed(LiveOperationException exception, LiveOperation operation);

	void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);
}
