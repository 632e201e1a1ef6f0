/*
 * Checks a round trip from JsonEncoder to JsonBinder on a nested Order holding a list, a map, an
 * enum and an Item with a primitive array, then checks that broken input makes parseJson throw
 * JSONException. The expected string shows the encoder's output order: keys come out
 * alphabetically at each level (item, level, prices, tags; count, name, sizes), not in field
 * declaration order, and the enum is written by its constant name.
 */
package com.alipay.json.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.alipay.JSONException;
import org.junit.Test;

public class JsonBinderTest {

    public enum Level { LOW, HIGH }

    public static class Item {
        /**
         * Static, and absent from the expected JSON, so the encoder leaves static fields out.
         */
        private static final long serialVersionUID = 1L;
        public int[] sizes;
        public String name;
        public int count;
    }

    public static class Order {
        public List<String> tags;
        public Map<String, Integer> prices;
        public Level level;
        public Item item;
    }

    @Test
    public void encodesAndBindsBack() throws Exception {
        Order order = new Order();
        order.tags = Arrays.asList("a", "b");
        order.prices = new LinkedHashMap<String, Integer>();
        order.prices.put("x", 1);
        order.prices.put("y", 20);
        order.level = Level.HIGH;
        order.item = new Item();
        order.item.name = "coin";
        order.item.count = 3;
        order.item.sizes = new int[] {1, 2};

        String json = JsonEncoder.toJson(order);
        assertEquals("{\"item\":{\"count\":3,\"name\":\"coin\",\"sizes\":[1,2]},\"level\":\"HIGH\","
                + "\"prices\":{\"x\":1,\"y\":20},\"tags\":[\"a\",\"b\"]}", json);

        // parseJson returns Object, hence the cast; fields are filled from the JSON keys by their
        // declared types, and the map equality only holds because prices comes back with Integer
        // values.
        Order back = (Order) JsonBinder.parseJson(json, Order.class);
        assertEquals(order.tags, back.tags);
        assertEquals(order.prices, back.prices);
        assertEquals(Level.HIGH, back.level);
        assertEquals("coin", back.item.name);
        assertEquals(3, back.item.count);
        assertEquals(2, back.item.sizes[1]);
    }

    @Test
    public void refusesMalformedJson() {
        // The array ends in a trailing comma and neither the bracket nor the brace is closed.
        assertThrows(JSONException.class, () -> JsonBinder.parseJson("{\"tags\": [\"a\",}", Order.class));
    }
}
