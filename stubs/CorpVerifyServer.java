// 替身(stub): 代替本机访问不到的远程企业信息三要素核验接口, 验签后按 stubs/corps.txt 的企业名单作答。
// 项目根目录下启动: java -cp "target/dependency/*" stubs/CorpVerifyServer.java 8080
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CorpVerifyServer {
    private static final Map<String, String[]> CORPS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/corps.txt"))) {
            String[] corp = line.split("\\|");
            CORPS.put(corp[0], corp);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/openapi/v1/product/verify", ex -> {
            byte[] body = verify(ex).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    private static String verify(HttpExchange ex) {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        for (String key : new String[]{"authCode", "sign", "timestamp"}) {
            p.put(key, ex.getRequestHeaders().getFirst(key));
        }
        for (String key : new String[]{"code", "name", "legalPersonName", "authCode", "sign", "timestamp"}) {
            if (p.get(key) == null || p.get(key).isEmpty()) {
                return result(400, "缺少" + key);
            }
        }
        // 唯一的客户端 YOUR_AUTH_CODE, 秘钥 YOUR_SECRET_KEY
        if (!p.get("authCode").equals("YOUR_AUTH_CODE")) {
            return result(401, "未知的authCode");
        }
        // 按参数名排序后拼接参数值, 再拼时间戳和秘钥
        byte[] bytes = (p.get("code") + p.get("legalPersonName") + p.get("name") + p.get("timestamp") + "YOUR_SECRET_KEY")
                .getBytes(StandardCharsets.UTF_8);
        SM3Digest digest = new SM3Digest();
        digest.update(bytes, 0, bytes.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        if (!Hex.toHexString(hash).equals(p.get("sign"))) {
            return result(401, "签名错误");
        }
        String[] corp = CORPS.get(p.get("code"));
        if (corp == null) {
            return result(404, "查无此统一社会信用代码");
        }
        String diff = (corp[1].equals(p.get("name")) ? "" : "企业名称不一致;")
                + (corp[2].equals(p.get("legalPersonName")) ? "" : "法定代表人不一致;");
        return result(200, diff.isEmpty() ? "三要素一致" : diff);
    }

    private static String result(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }
}
