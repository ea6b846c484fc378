/*
 * Reports gift-order analytics events. queryStatistics walks a list of string maps and sends one
 * send_given_gift_query event per entry, with the order number, product id and quantity.
 * sendGivenGiftResult sends one send_given_gift_result event for a single order number. Both
 * report under the in_app_purchase event name through EventReporter.
 */
package app.gift.stats;

import android.text.TextUtils;

import app.crypto.XorDecoder;
import com.common.common.utils.LogUtils;
import reporting.EventReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GivenGiftStatisticUtils {
  private static String logTag = "GivenGiftStatisticUtils";

  /**
   * A null or empty list only logs the call and reports nothing. Otherwise entries are reported
   * one by one in list order.
   */
  public static void queryStatistics(List<Map<String,String>> idList) {
    LogUtils.log(logTag, "queryGivenGiftStatistic");
    if(idList != null && idList.size() > 0){
      for (int i = 0; i < idList.size(); i++) {
        Map<String,String> map = idList.get(i);
        queryGiftEvent(map);
      }
    }
  }

  /**
   * Expects a non-null map. Keys that are absent simply put null values into the event.
   */
  private static void queryGiftEvent(Map<String, String> info) {
    LogUtils.log(logTag, "queryGivenGiftEvent");
    String orderNo = info.get("orderNo");
    String productId = info.get("prodId");
    String quantityStr = info.get("quantity");
    // Quantity falls back to 1 when the value is missing, empty or not a whole number. For example
    // "3" sends 3, while "3x" prints the parse error and sends 1.
    int quantity = 1;
    if (quantityStr != null && !TextUtils.isEmpty(quantityStr)) {
      try{
        quantity = Integer.parseInt(quantityStr);
      }catch (Exception e){
        e.printStackTrace();
      }
    }

    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("action", "send_given_gift_query");
    map.put(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), orderNo);
    map.put("", productId);
    map.put("quantity", quantity);
    EventReporter.report("in_app_purchase", map);
  }

  public static void sendGivenGiftResult(String orderNo) {
    LogUtils.log(logTag, "sendGivenGiftResultStatistic---orderNo:" + orderNo);
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("action", "send_given_gift_result");
    map.put(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), orderNo);
    EventReporter.report("in_app_purchase", map);
  }
}
