/*
 * Copies the resultStatus and result entries out of the raw result map.
 */
package com.obroro.piaoyang.model;

import java.util.Map;

/**
 * What PayTask.payV2 answers: resultStatus "9000" is a payment that went through.
 */
public class AlipayResultModel {
    private String resultStatus;
    private String result;

    public AlipayResultModel(Map<String, String> rawResult) {
        // A null map leaves both fields null instead of throwing, so callers must null-check
        // getResultStatus.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

}
