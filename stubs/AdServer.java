/*
 * Stand-in for the ad network (not the real service): a small HTTP server on localhost that answers
 * GameScreen's ad request from one properties file and the ad files beside it, and logs each
 * request's app id and reports. Run: java stubs/AdServer.java [port] [properties file]
 * (defaults: 8642, stubs/ads/ads.properties).
 *
 * Properties: Interval, ConcurrentAds, MaxReports, ShowAdsImmediately, AccountID, AppID, StartApp go
 * into the menu options part; option.N = page URL|label|command type|priority; ad.N.file (a .png
 * or .xhtml file beside the properties) with ad.N.Count, ad.N.GamePlacement (st, en or mx) and
 * optionally ad.N.ExpiryDate (ms since 1970).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class AdServer {
    static final String[] MENU_HEADERS = {"Interval", "ConcurrentAds", "MaxReports", "ShowAdsImmediately",
            "AccountID", "AppID", "StartApp"};
    static final String BOUNDARY = "AdServerPart";
    static int fetches;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File file = new File(args.length > 1 ? args[1] : "stubs/ads/ads.properties");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, file));
        server.start();
        System.out.println("AdServer listening on http://localhost:" + port + "/ads");
    }

    static void answer(HttpExchange exchange, File file) throws IOException {
        System.out.println("request app=" + exchange.getRequestHeaders().getFirst("App-ID")
                + " reports=" + exchange.getRequestHeaders().getFirst("Reports"));
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        int fetch = ++fetches;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder headers = new StringBuilder();
        for (String name : MENU_HEADERS) {
            if (props.getProperty(name) != null) {
                headers.append(name).append(": ").append(props.getProperty(name)).append("\r\n");
            }
        }
        ByteArrayOutputStream options = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(options);
        for (int n = 1; props.getProperty("option." + n) != null; n++) {
            String[] option = props.getProperty("option." + n).split("\\|");
            out.writeUTF(option[0]);
            out.writeUTF(option[1]);
            out.writeInt(Integer.parseInt(option[2]));
            out.writeInt(Integer.parseInt(option[3]));
        }
        part(body, "application/vnd.hovr.menu+options", headers, options.toByteArray());
        for (int n = 1; props.getProperty("ad." + n + ".file") != null; n++) {
            String name = props.getProperty("ad." + n + ".file");
            int count = Integer.parseInt(props.getProperty("ad." + n + ".Count", "1"));
            StringBuilder ids = new StringBuilder();
            for (int i = 1; i <= count; i++) {
                ids.append(i > 1 ? "," : "").append("f").append(fetch).append("a").append(n).append("s").append(i);
            }
            StringBuilder adHeaders = new StringBuilder("Count: " + count + "\r\nTransactionIDs: " + ids
                    + "\r\nGamePlacement: " + props.getProperty("ad." + n + ".GamePlacement", "mx") + "\r\n");
            if (props.getProperty("ad." + n + ".ExpiryDate") != null) {
                adHeaders.append("ExpiryDate: ").append(props.getProperty("ad." + n + ".ExpiryDate")).append("\r\n");
            }
            part(body, name.endsWith(".png") ? "image/png" : "application/vnd.hovr.binary+xhtml", adHeaders,
                    Files.readAllBytes(new File(file.getParentFile(), name).toPath()));
        }
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        exchange.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream response = exchange.getResponseBody()) {
            body.writeTo(response);
        }
    }

    static void part(ByteArrayOutputStream body, String type, CharSequence headers, byte[] data) throws IOException {
        body.write(("--" + BOUNDARY + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length + "\r\n"
                + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(data);
        body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }
}
