/*
 * Declares a DataType enum naming three kinds of data: base, request and response.
 */
package com.module.pedometer.data;

import java.util.HashMap;

public class DataRegistry {

    public DataRegistry() {
        new HashMap<DataType, Class>();
        DataType type = DataType.Base;
    }

    public enum DataType {
        Base,
        BaseRequestData,
        BaseResponseData,
    }
}
