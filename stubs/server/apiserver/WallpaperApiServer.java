/*
 * Stand-in for the remote wallpaper web API (signed GET /index.php: getDataList, getCateList)
 * and the image host its URLs point at. Data: wallpapers.json and img/*.png beside this class.
 */
package apiserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class WallpaperApiServer {
    private static final int PAGE_SIZE = 12;
    private static final Pattern IMG = Pattern.compile("/img/([^/]+)/thumbnail/!(\\d+)x(\\d+)r/.*");

    static class Entry { String id, cid, name, desc, image; }

    static class Data { List<Entry> categories, wallpapers; }

    private final String appkey, secret;
    private final Data data;
    private final HttpServer server;

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static WallpaperApiServer start(String appkey, String secret) throws IOException {
        return new WallpaperApiServer(appkey, secret);
    }

    private WallpaperApiServer(String appkey, String secret) throws IOException {
        this.appkey = appkey;
        this.secret = secret;
        try (Reader r = new InputStreamReader(getClass().getResourceAsStream("wallpapers.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, Data.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/index.php", this::api);
        server.createContext("/img/", this::image);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> q = new TreeMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        // sign = md5(md5("k1=v1&k2=v2..." sorted by key, without "sign") + secret)
        String sign = q.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : q.entrySet())
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        Object reply;
        if (!md5(md5(sb.toString()) + secret).equals(sign)) reply = null;
        else if (!appkey.equals(q.get("appkey"))) reply = "appkey error";
        else if (!"wallpaper".equals(q.get("f"))) reply = "unknown method";
        else if ("getCateList".equals(q.get("h"))) {
            List<Map<String, String>> list = new ArrayList<>();
            for (Entry c : data.categories) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("cover", imgUrl(c.image, "300x533"));
                m.put("id", c.id);
                m.put("name", c.name);
                list.add(m);
            }
            reply = list;
        } else if ("getDataList".equals(q.get("h"))) {
            String cid = q.get("cid");
            List<Entry> all = new ArrayList<>();
            for (Entry w : data.wallpapers) if (cid == null || cid.equals(w.cid)) all.add(w);
            int from = (Integer.parseInt(q.get("page")) - 1) * PAGE_SIZE;
            List<Map<String, String>> items = new ArrayList<>();
            for (Entry w : all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size()))) {
                Map<String, String> m = new LinkedHashMap<>();
                String img = imgUrl(w.image, "720x1280");
                // The app names the saved file after the last segment of wp.
                m.put("wp", img + "wp" + w.id + ".png");
                m.put("id", w.id);
                m.put("desc", w.desc);
                m.put("thumb", imgUrl(w.image, "300x533"));
                m.put("img", img);
                m.put("preview", imgUrl(w.image, "300x533"));
                items.add(m);
            }
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("data", items);
            page.put("pageinfo", Collections.singletonMap("pages", Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE)));
            reply = page;
        } else reply = "unknown method";
        String body = reply == null ? "{\"code\":1,\"message\":\"sign error\",\"data\":null}"
                : reply instanceof String ? "{\"code\":1,\"message\":\"" + reply + "\",\"data\":null}"
                : "{\"code\":0,\"message\":\"ok\",\"data\":" + new Gson().toJson(reply) + "}";
        send(ex, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** GET /img/NAME/thumbnail/!WxHr/[anything]: img/NAME.png scaled to W x H, as PNG. */
    private void image(HttpExchange ex) throws IOException {
        Matcher m = IMG.matcher(ex.getRequestURI().getPath());
        InputStream in = m.matches() ? getClass().getResourceAsStream("img/" + m.group(1) + ".png") : null;
        if (in == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        BufferedImage src;
        try (InputStream i = in) {
            src = ImageIO.read(i);
        }
        int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        send(ex, "image/png", bytes.toByteArray());
    }

    private String imgUrl(String name, String size) {
        return baseUrl() + "img/" + name + "/thumbnail/!" + size + "r/";
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
