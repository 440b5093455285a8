// Stand-in for the base tax module's overseas message sender: each message sent is appended to SENT.
package kd.taxc.bdtaxr.common.mq.oversea;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class OverSeaMQSender {

    /** The messages sent, in order: "action", "ids", and "entity" (for draft ids) or "bills" (pay/refund bills). */
    public static final List<Map<String, Object>> SENT = new ArrayList<>();

    public static void sendMQ(List<Long> ids, long appId, String action, String entityName) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("action", action);
        message.put("ids", new ArrayList<>(ids));
        message.put("entity", entityName);
        SENT.add(message);
    }

    public static void sendMQForPayRefund(List<DynamicObject> bills, String action) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("action", action);
        message.put("ids", bills.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        message.put("bills", new ArrayList<>(bills));
        SENT.add(message);
    }
}
