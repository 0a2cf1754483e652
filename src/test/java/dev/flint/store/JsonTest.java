package dev.flint.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.flint.vm.FlintError;
import dev.flint.vm.Values;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonTest {
    @Test
    void roundTrip() {
        var map = Values.map();
        map.put("n", 3.0);
        map.put("f", 2.5);
        map.put("l", Values.list(List.of("a", true)));
        map.put("none", null);
        String json = Json.encode(map);
        assertEquals("{\"n\":3,\"f\":2.5,\"l\":[\"a\",true],\"none\":null}", json);
        assertEquals(map, Json.decode(json));
        assertEquals(json, Json.encode(Json.decode(Json.pretty(map))));
    }

    @Test
    void refusesWhatJsonCannotHold() {
        assertThrows(FlintError.class, () -> Json.encode(Double.NaN));
        assertThrows(FlintError.class, () -> Json.decode("{\"a\": "));
    }
}
