/*
 * Stand-in for the pay server at api.portal.example:8082: a small working replacement that serves
 * HTTPS on a loopback port with the JVM's default key store: pom.xml gives it the self-signed key
 * in pay.p12 (for api.portal.example), and the hosts file beside it points that name at this
 * machine. It makes and holds orders, answers their Alipay order strings and records reported
 * payments.
 */
package portal;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class PayServer {

    public static class Order {
        public final String userId, username, amount, orderString;
        public volatile String tradeNo;

        Order(String id, String userId, String username, String amount) {
            this.userId = userId;
            this.username = username;
            this.amount = amount;
            String unsigned = "app_id=togo-stub&out_trade_no=" + id + "&total_amount=" + amount
                    + "&seller_id=portal-stub&charset=utf-8&timestamp=" + System.currentTimeMillis();
            orderString = unsigned + "&sign_type=HASH&sign=" + Integer.toHexString(unsigned.hashCode());
        }
    }

    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final HttpsServer server;

    public PayServer(int port) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        for (String path : new String[]{"/pay/getPayUrl", "/pay/getDirectPayUrl", "/pay/returnPayUrl"}) {
            server.createContext(path, this::handle);
        }
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public Order order(String id) {
        return orders.get(id);
    }

    public String createOrder(String userId, String username, String amount) {
        String id = String.valueOf(nextId.getAndIncrement());
        orders.put(id, new Order(id, userId, username, amount));
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Uri form = Uri.parse("?" + new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        String jwt = exchange.getRequestHeaders().getFirst("Authorization");
        String code = "10000", message = "", result = "";
        if (jwt == null || jwt.isEmpty()) {
            code = "40001";
            message = "missing jwt";
        } else if (path.equals("/pay/getPayUrl")) {
            String amount = form.getQueryParameter("total_amount");
            if (amount == null || !amount.matches("\\d+(\\.\\d{1,2})?")
                    || new BigDecimal(amount).signum() <= 0) {
                code = "40002";
                message = "bad amount";
            } else {
                result = createOrder(form.getQueryParameter("user_id"),
                        form.getQueryParameter("username"), amount);
                message = orders.get(result).orderString;
            }
        } else {
            String id = form.getQueryParameter(path.equals("/pay/getDirectPayUrl") ? "id" : "out_trade_no");
            Order order = id == null ? null : orders.get(id);
            if (order == null) {
                code = "40004";
                message = "unknown order";
            } else if (path.equals("/pay/getDirectPayUrl")) {
                message = order.orderString;
            } else {
                order.tradeNo = form.getQueryParameter("trade_no");
            }
        }
        byte[] body = new JSONObject(Map.of("result", result, "code", code, "message", message))
                .toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
