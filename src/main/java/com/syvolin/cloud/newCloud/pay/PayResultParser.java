package com.syvolin.cloud.newCloud.pay;

import java.util.Map;

/**
 * Reads the result map that Alipay's PayTask.payV2 returns. Its "resultStatus" is the status code
 * as text ("9000" paid, "8000" pending, ...); a missing map or key gives null.
 */
public class PayResultParser {
    private final String resultStatus;

    public PayResultParser(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
