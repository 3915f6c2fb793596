/*
 * Stand-in for RichFaces 3's UploadItem (not served by Maven Central): the name and the bytes of
 * one uploaded file.
 */
package org.richfaces.model;

public class UploadItem {

	private final String fileName;
	private final byte[] data;

	public UploadItem(String fileName, byte[] data) {
		this.fileName = fileName;
		this.data = data;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}
}
