/*
 * Stand-in for Alipay's PayTask (a billing service, not rebuilt here). It answers unpaid
 * (resultStatus 6001, empty result) unless a test's own call to setPaying(true) lets it pay:
 * then resultStatus 9000 and the result JSON is computed from the order string it was given.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTask {

    private static volatile boolean paying = false;

    public PayTask(Activity activity) {
    }

    /** For tests only. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", paying ? "9000" : "6001");
        answer.put("result", paying ? paidResult(Uri.parse("?" + orderInfo)) : "");
        return answer;
    }

    private static String paidResult(Uri order) {
        try {
            JSONObject response = new JSONObject().put("code", "10000").put("msg", "Success");
            for (String key : new String[]{"app_id", "out_trade_no", "total_amount",
                    "seller_id", "charset", "timestamp"}) {
                response.put(key, order.getQueryParameter(key));
            }
            response.put("trade_no", "T" + order.getQueryParameter("out_trade_no")
                    + System.currentTimeMillis());
            return new JSONObject().put("alipay_trade_app_pay_response", response)
                    .put("sign", order.getQueryParameter("sign"))
                    .put("sign_type", order.getQueryParameter("sign_type")).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
