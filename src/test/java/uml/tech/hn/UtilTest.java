/*
 * Exercises three helpers against live services: Constants.getVehicleInfo over HTTP,
 * ValidatorUtil.valid with bean-validation constraints, and VehicleTranse.main writing to Redis.
 */
package uml.tech.hn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import org.junit.jupiter.api.Test;

import uml.tech.hn.util.Constants;
import uml.tech.hn.util.ValidatorUtil;
import uml.tech.hn.util.VehicleTranse;

class UtilTest extends StandInTest {

    @Test
    void getVehicleInfoPostsTheTerminalNoAndReturnsTheRawBody() throws Exception {
        // Port 0 lets the OS pick a free port, and the handler echoes the request body, so the
        // returned string is exactly the form that was posted.
        HttpServer terminalInfo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        terminalInfo.createContext("/", exchange -> {
            byte[] form = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, form.length);
            exchange.getResponseBody().write(form);
            exchange.close();
        });
        terminalInfo.start();
        try {
            assertEquals("TerminalNos=NJ0001", Constants.getVehicleInfo("NJ0001", "http://127.0.0.1:" + terminalInfo.getAddress().getPort() + "/info"));
        } finally {
            // The server is stopped in finally, so a failing assert leaves no server bound.
            terminalInfo.stop(0);
        }
    }

    static class Terminal {
        @NotBlank
        String did;
    }

    @Test
    void validRejectsABeanThatBreaksAConstraint() {
        Terminal terminal = new Terminal();
        // did is still null at this point, which fails @NotBlank.
        assertFalse(ValidatorUtil.valid(terminal));
        terminal.did = "NJ0001";
        assertTrue(ValidatorUtil.valid(terminal));
    }

    @Test
    void vehicleTransePutsBothDevicesIntoTheHuidaHash() {
        // The hash is cleared first, so it holds only what main writes and the whole-map equality
        // can hold.
        redis.delete("nrmv:hunanhuida:transfer");

        VehicleTranse.main(new String[0]);

        assertEquals(Map.of("NJHYNBZAU0000186", "攸县", "NJHYNBZAU0000202", "攸县"), redis.opsForHash().entries("nrmv:hunanhuida:transfer"));
    }
}
