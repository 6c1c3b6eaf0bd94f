/*
 * Stand-in for the share server, which can't be had: on port 80 it takes the multipart upload at
 * /upload_video.php, stores part "userfile" under a new name in a folder and answers
 * {"short_url": "..."} made from that name. Start: java stubs/UploadServer.java [folder]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class UploadServer {

    public static void main(String[] args) throws Exception {
        Path folder = Files.createDirectories(Paths.get(args.length > 0 ? args[0] : "stubs/uploads"));
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/upload_video.php", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.split("boundary=")[1].split(";")[0].replace("\"", "");
            // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive unchanged.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);

            String answer = "{\"error\": \"no userfile\"}";
            int status = 400;
            for (String part : body.split(Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"userfile\"")) {
                    byte[] data = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    Path stored = Files.createTempFile(folder, "", ".mp4");
                    Files.write(stored, data);
                    answer = "{\"short_url\": \"http://harlemshake.maker.example/" + stored.getFileName() + "\"}";
                    status = 200;
                }
            }

            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.out.println("UploadServer listening on port 80, storing in " + folder.toAbsolutePath());
    }
}
