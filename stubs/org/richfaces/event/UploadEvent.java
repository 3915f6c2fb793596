/*
 * Stand-in for RichFaces 3's UploadEvent (not served by Maven Central): what a file upload
 * component hands to its listener.
 */
package org.richfaces.event;

import org.richfaces.model.UploadItem;

public class UploadEvent {

	private final UploadItem uploadItem;

	public UploadEvent(UploadItem uploadItem) {
		this.uploadItem = uploadItem;
	}

	public UploadItem getUploadItem() {
		return uploadItem;
	}
}
