/*
 * Stand-in for the face server (HTTP) that MainActivity's ipaddr names: the paths the app posts to, answered in the
 * forms it reads by fixed string offsets. Groups and their templates are kept in memory; matchN scores a template
 * against those of its group by cosine; detect and extract find the face in the PNG, and compute its quality and
 * template, with the engine stand-in. Templates are Base64 of 128 little-endian floats, read with or without line
 * breaks and padding. Run: FaceServer [port], on 127.0.0.1, port 8082 by default.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brarovik.faceidentifydemo.BaseDataConvert;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sykean.SykeanFD;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class FaceServer
{
    private static final String SUCCESS = "{\"code\":0,\"msg\":\"success\"}";
    private static final String NO_GROUP = "{\"code\":1,\"msg\":\"group not found\"}";
    private static final String NO_FACE = "{\"code\":1,\"msg\":\"no face\"}";

    /** groupid -> userid -> template */
    private final Map<String, Map<String, float[]>> groups = new LinkedHashMap<>();
    private final SykeanFD engine = new SykeanFD();
    private final long[] instance = new long[4];
    private final HttpServer server;

    public FaceServer(int port) throws IOException
    {
        engine.CreateIns(instance, System.getProperty("java.io.tmpdir"), "stubs", 0, 0, 0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/face/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        FaceServer server = new FaceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("FaceServer listening on http://127.0.0.1:" + server.port());
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String reply;
        try
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = reply(exchange.getRequestURI().getPath(), JSON.parseObject(body));
        }
        catch (RuntimeException e)
        {
            reply = "{\"code\":1,\"msg\":\"bad request\"}";
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** The reply to a path, or null for a path that the server does not serve. */
    synchronized String reply(String path, JSONObject request) throws IOException
    {
        String groupId = request.getString("groupid");
        switch (path)
        {
            case "/face/group/list":
                return "{\"code\":0,\"groups\":" + JSON.toJSONString(groups.keySet()) + "}";
            case "/face/group/add":
                return groups.putIfAbsent(groupId, new LinkedHashMap<>()) == null ? SUCCESS
                        : "{\"code\":1,\"msg\":\"group exists\"}";
            case "/face/group/delete":
                return groups.remove(groupId) != null ? SUCCESS : NO_GROUP;
            case "/face/feature/add":
                int stored = 0;
                for (JSONObject template : request.getJSONArray("templates").toJavaList(JSONObject.class))
                {
                    Map<String, float[]> group = groups.get(template.getString("groupid"));
                    float[] feature = decode(template.getString("template"));
                    if (group != null && feature != null)
                    {
                        group.put(template.getString("userid"), feature);
                        stored++;
                    }
                }
                return "{\"code\":0,\"successful\":" + stored + "}";
            case "/face/feature/matchN":
                return match(groups.get(groupId), decode(request.getString("template")), request.getIntValue("top"));
            case "/face/image/detect":
            case "/face/feature/extract":
                return face(request.getString("data"), path.endsWith("extract"));
            default:
                return null;
        }
    }

    private String match(Map<String, float[]> group, float[] feature, int top)
    {
        if (group == null || feature == null)
        {
            return group == null ? NO_GROUP : "{\"code\":1,\"msg\":\"invalid template\"}";
        }
        List<Map.Entry<String, Double>> scores = new ArrayList<>();
        for (Map.Entry<String, float[]> user : group.entrySet())
        {
            scores.add(Map.entry(user.getKey(), cosine(feature, user.getValue())));
        }
        scores.sort(Map.Entry.<String, Double>comparingByValue().reversed());
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, Double> score : scores.subList(0, Math.min(top, scores.size())))
        {
            result.append(result.length() > 0 ? "," : "").append(String.format(Locale.ROOT,
                    "{\"score\":\"%.3f\",\"userid\":%s}", score.getValue(), JSON.toJSONString(score.getKey())));
        }
        return "{\"code\":0,\"result\":[" + result + "]}";
    }

    /** Detects the face in a Base64 PNG: its quality, and with extract its template too. */
    private String face(String data, boolean extract) throws IOException
    {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)));
        if (image == null)
        {
            return "{\"code\":1,\"msg\":\"invalid image\"}";
        }
        int width = image.getWidth(), height = image.getHeight();
        byte[] bgr = new byte[width * height * 3];
        for (int i = 0; i < width * height; i++)
        {
            int pixel = image.getRGB(i % width, i / width);
            bgr[3 * i] = (byte) pixel;
            bgr[3 * i + 1] = (byte) (pixel >> 8);
            bgr[3 * i + 2] = (byte) (pixel >> 16);
        }
        int[] rect = new int[4];
        float[] quality = new float[1];
        if (engine.DetectFaceRgb(instance, bgr, width, height, rect, quality) < 1)
        {
            return NO_FACE;
        }
        if (!extract)
        {
            return String.format(Locale.ROOT, "{\"quality\":%.3f,\"code\":0}", quality[0]);
        }
        float[] feature = new float[128];
        engine.ExtractFeatureBGR(instance, feature, bgr, width, height, null, rect, quality);
        return String.format(Locale.ROOT, "{\"quality\":%.3f,\"template\":\"%s\",\"code\":0,\"msg\":\"success\"}",
                quality[0], Base64.getEncoder().encodeToString(BaseDataConvert.f2b(feature)));
    }

    /** 128 little-endian floats from Base64, or null where it holds no such template. */
    private static float[] decode(String template)
    {
        byte[] bytes = template == null ? new byte[0] : Base64.getMimeDecoder().decode(template);
        if (bytes.length != 128 * 4)
        {
            return null;
        }
        float[] feature = new float[128];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(feature);
        return feature;
    }

    private static double cosine(float[] a, float[] b)
    {
        double dot = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++)
        {
            dot += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        return aa > 0 && bb > 0 ? dot / Math.sqrt(aa * bb) : 0;
    }
}
