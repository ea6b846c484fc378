/*
 * Checks that a query reports one in-app purchase event for each gift map and that a result call
 * adds one more. Each gift's quantity string is read, and 1 is used when it is not a number.
 */
package app.gift.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.common.FrameworkTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Gift statistics reported as in-app purchase events. */
public class GivenGiftStatisticUtilsTest extends FrameworkTest {

    /**
     * Builds a map with the fields the statistics read: order number, product id and quantity as a
     * string.
     */
    private static Map<String, String> gift(String orderNo, String quantity) {
        Map<String, String> map = new HashMap<>();
        map.put("orderNo", orderNo);
        map.put("prodId", "crown");
        map.put("quantity", quantity);
        return map;
    }

    @Test
    public void eachGiftIsReportedWithItsQuantityOrOne() {
        // "many" is not a number, so the second gift's event carries quantity=1.
        GivenGiftStatisticUtils.queryStatistics(Arrays.asList(gift("o1", "3"), gift("o2", "many")));
        GivenGiftStatisticUtils.sendGivenGiftResult("o1");
        // The events are read back from the reporter's log lines in the order they were written.
        List<String> events = events("in_app_purchase");
        assertEquals(3, events.size());
        assertTrue(events.get(0).contains("action=send_given_gift_query") && events.get(0).contains("quantity=3"));
        assertTrue(events.get(1).contains("quantity=1"));
        assertTrue(events.get(2).contains("action=send_given_gift_result"));
    }
}
