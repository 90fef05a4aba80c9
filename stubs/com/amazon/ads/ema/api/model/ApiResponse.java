// Stand-in for a device management API's plain response model: result code and named values.
package com.amazon.ads.ema.api.model;

import java.util.HashMap;
import java.util.Map;

public class ApiResponse {
    /** 200 when the call succeeded. */
    public int code;
    public Map<String, Object> data = new HashMap<>();
}
