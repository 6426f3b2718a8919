/*
 * Lets callers fetch one sign-up by email address, store a sign-up, and list every stored sign-up.
 */
package com.alrefen.imcreader.data;

import java.util.List;

/**
 * Storage of newsletter form entries.
 */
public interface DataCaptureFormDataDao {

    public DataCaptureFormData getDataCaptureFormData(String emailAddress);

    public void saveFormDataToDB(DataCaptureFormData formData);

    public List<DataCaptureFormData> getFormData();
}
