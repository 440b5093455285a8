// Stand-in for the base tax module's declaration message sender: each message sent is appended to SENT.
package kd.taxc.bdtaxr.common.mq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class MultiDeclareMQSender {

    /** The messages sent, in order: "action", "ids" (of the declare mains) and "params" (by draft id). */
    public static final List<Map<String, Object>> SENT = new ArrayList<>();

    public static void sendMQ(DynamicObject[] declareMains, String action, Map<Long, Map<String, Object>> params) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("action", action);
        message.put("ids", Arrays.stream(declareMains).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        message.put("params", params);
        SENT.add(message);
    }
}
