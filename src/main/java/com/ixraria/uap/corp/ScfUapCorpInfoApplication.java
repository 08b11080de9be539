/*
 * Picks one random line from a local file, splits it into a code, a name and a legal-person name,
 * and sends them as a signed GET request to a verification endpoint, printing the response. The
 * signature is an SM3 hash over the parameter values ordered by key name, then the millisecond
 * timestamp, then a secret key. The same timestamp is sent in a header so the server can rebuild
 * the signed string. Reading, signing and sending run in that order inside main.
 */
package com.ixraria.uap.corp;

import cn.hutool.core.util.StrUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

public class ScfUapCorpInfoApplication {
    public static void main(String[] args) {
        System.out.println("企业信息三要素验证开始:" + LocalDateTime.now());
        //从配置文件随机读取一条数据
        String line = null;
        try {
            String corp_info_file_path = "./corp_info.txt";
            line = randomReadLine(corp_info_file_path);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String[] strings = new String[0];
        // A null line from a missing or empty file leaves the array empty, so the length check
        // below ends the run without a request.
        if (!StrUtil.isEmpty(line)) {
            strings = line.split("\\|");
        }
        // Only lines with exactly three pipe-separated fields go on; "A|B" or "A|B|C|D" returns
        // here, and so does "A|B|" because split drops trailing empty fields.
        if (strings.length != 3) {
            return;
        }
        System.out.println("读取到文件的一行内容:" + line);
        // The endpoint can be replaced with the corp.verify.url system property.
        String url = System.getProperty("corp.verify.url", "http://corp-verify.example/openapi/v1/product/verify");
        String secretKey = "YOUR_SECRET_KEY";
        String authCode = "YOUR_AUTH_CODE";
        // The timestamp is taken once and shared by the signature and the timestamp header, so
        // both carry the same value.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String code = strings[0];
        String name = strings[1];
        String legalPersonName = strings[2];
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("name", name);
        params.put("legalPersonName", legalPersonName);
        // 按参数名排序后拼接参数值
        String paramsStr = params.keySet().stream().sorted().map(s -> params.get(s)).collect(Collectors.joining());
        String sign = generateSign(paramsStr, timestamp, secretKey);
        System.out.println("paramsStr:" + paramsStr);
        System.out.println("sign:" + sign);

        // 拼接查询参数
        StringBuffer param = new StringBuffer();
        // The query lists parameters in a different order than the signed string; only the sorted
        // values feed the signature.
        param.append("code=" + code);
        param.append("&");
        param.append("name=" + name);
        param.append("&");
        param.append("legalPersonName=" + legalPersonName);
        // 创建 HttpClient 对象
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        // 创建 GET 请求
        HttpGet httpGet = new HttpGet(url + "?" + param);
        // 添加请求头
        httpGet.addHeader("authCode", authCode);
        httpGet.addHeader("sign", sign);
        httpGet.addHeader("timestamp", timestamp);
        httpGet.addHeader("Content-Type", "application/json");
        System.out.println("url->" + httpGet.getURI().toString());
        Header[] headers = httpGet.getAllHeaders();
        for (Header header : headers) {
            System.out.println("header:" + header);
        }

        // 发送 GET 请求
        CloseableHttpResponse response = null;
        try {
            // An IOException is rethrown unchecked, so the end message is not printed on failure.
            response = httpClient.execute(httpGet);
            System.out.println("返回结果:" + EntityUtils.toString(response.getEntity()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("企业信息三要素验证结束:" + LocalDateTime.now());

    }


    /**
     * 根据时间戳、参数和秘钥生成签名
     *
     * @param paramStr  参数
     * @param timeStamp 时间戳
     * @param secretKey 秘钥
     * @return SM3 签名的十六进制字符串
     */
    public static String generateSign(String paramStr, String timeStamp, String secretKey) {
        // The hash covers values, timestamp and secret key in this order, and changing the order
        // changes the signature.
        String toSignStr = paramStr + timeStamp + secretKey;
        System.out.println("signStr:" + paramStr + timeStamp);
        SM3Digest digest = new SM3Digest();
        byte[] toSignBytes = toSignStr.getBytes(StandardCharsets.UTF_8);
        digest.update(toSignBytes, 0, toSignBytes.length);
        // SM3 gives a 32-byte digest, so the returned hex string is 64 characters long.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return ByteUtils.toHexString(hash);
    }

    private static String randomReadLine(String path) throws IOException {
        List<String> lines;
        try {
            // Read errors are printed and turned into null instead of being thrown.
            lines = Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (lines.isEmpty()) {
            return null;
        }
        Random random = new Random();
        // nextInt(size) gives an index from 0 to size-1, so any line can be picked, even a blank
        // one that later fails the three-field check.
        return lines.get(random.nextInt(lines.size()));
    }
}
