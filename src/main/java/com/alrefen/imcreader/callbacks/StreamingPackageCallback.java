package com.alrefen.imcreader.callbacks;

import com.alrefen.imcreader.data.PagePackage;

/**
 * Reports the result of downloading and unzipping an issue package. Only a successful unzip passes
 * back the PagePackage.
 */
public interface StreamingPackageCallback {
	
	/**
	 * Issue package file (zip archive) has successfully downloaded to local storage.
	 */
	public void packageDownloadSuccessful();
	
	/**
	 * Issue package file has successfully extracted and saved to the
	 * page package object.
	 * 
	 * @param pagePackage PagePackage object.
	 */
	public void pageUnzipSuccessful(PagePackage pagePackage);
	
	/**
	 * Processing of the package file had failed.
	 */
	public void pageUnzipUnsuccessful();
}
