/*
 * Runs ScfUapCorpInfoApplication end to end: it writes a one-line corp_info.txt, points the
 * corp.verify.url property at a local HttpServer that records the exchange and answers {"ok":1},
 * runs main and captures stdout. The tests then check the query, the authCode and sign headers and
 * the printed result, and one test pins generateSign to a fixed hex value.
 */
package com.ixraria.uap.corp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

class ScfUapCorpInfoApplicationTest {
    /**
     * JUnit makes a new instance for each test, so this field starts null and stays null unless
     * the handler is called.
     */
    private HttpExchange request;

    // corp_info.txt 只写一行, 对本机 HttpServer 运行 main, 返回打印的内容
    private String run(String line) throws Exception {
        // This overwrites corp_info.txt in the working directory on every run.
        Files.write(Paths.get("corp_info.txt"), line.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the OS pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            request = ex;
            byte[] body = "{\"ok\":1}\n".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("corp.verify.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/verify");
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // UTF-8 is set here to match the decoding below, so the Chinese output survives the round
        // trip.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            ScfUapCorpInfoApplication.main(new String[0]);
        } finally {
            // These run in finally so stdout and the server are released even when main throws.
            System.setOut(stdout);
            server.stop(0);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void verifiesLineWithSignedRequest() throws Exception {
        String out = run("91110000100000001X|北京示例科技有限公司|张三");
        // getQuery returns the decoded query, so the raw Chinese text compares equal however it
        // was percent-encoded.
        assertEquals("code=91110000100000001X&name=北京示例科技有限公司&legalPersonName=张三", request.getRequestURI().getQuery());
        assertEquals("YOUR_AUTH_CODE", request.getRequestHeaders().getFirst("authCode"));
        String timestamp = request.getRequestHeaders().getFirst("timestamp");
        // The timestamp is read back from the header, so the expected sign is rebuilt without
        // knowing the clock. The values are joined as code, then legalPersonName, then name.
        String sign = ScfUapCorpInfoApplication.generateSign("91110000100000001X张三北京示例科技有限公司", timestamp, "YOUR_SECRET_KEY");
        assertEquals(sign, request.getRequestHeaders().getFirst("sign"));
        assertTrue(out.contains("返回结果:{\"ok\":1}\n"));
    }

    @Test
    void lineWithoutThreeFieldsSendsNoRequest() throws Exception {
        run("91110000100000001X|北京示例科技有限公司");
        assertNull(request);
    }

    @Test
    void signIsSm3Hex() {
        assertEquals("0ea7d7aed59db6232f39975d045131aec68149150b420bd9d530a475093f02d5",
                ScfUapCorpInfoApplication.generateSign("张", "b", "c"));
    }
}
