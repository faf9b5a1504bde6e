/*
 * Serves one folder over HTTP on the loopback address only, and answers any path that is not a
 * file with 404. Every page request overwrites `query` with its raw query, which tests read to see
 * what a form sent. The request's Host header gives the address for links starting with '/'.
 * Ranges are honoured only in the open-ended "bytes=N-" form, and an offset at or past the end
 * gets 416.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stand-in for the page server that turns web pages into the browser's page stream, which can't be
 * had. It serves a folder on this machine. A ".page" file is plain text: its first line is the
 * title, then one record a line, the tag and then its fields separated by '|' in BinaryReader's
 * order (an image record names its file in place of its length, a link starting with '/' is made
 * absolute). It is sent as the stream: version byte, header, a '1' record, a 'T' record
 * "name=value" for each parameter of the query, the records and 'Q'. Any other file is sent as it
 * is, with byte ranges; a page is not. Usage: java -cp target/classes PageServer FOLDER PORT
 */
public final class PageServer implements HttpHandler {
    // The fields of each tag: s UTF-8 string behind its length, u writeUTF, b byte, 2 short,
    // i image file (its length here, its bytes after the record). Other tags have none.
    private static final String FIELDS = " Ts Ls Ws Ps I22is Au Muu cuub ruub ouub sub auu puu huu iuu uuu buu euu xuu ";

    private final File folder;
    public volatile String query; // The last query received

    public PageServer(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(PageServer pages, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", pages);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new PageServer(new File(args[0])), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on port " + args[1]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (path.endsWith(".page")) {
            query = exchange.getRequestURI().getRawQuery();
            body = encode(file, exchange.getRequestHeaders().getFirst("Host"));
        } else {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
                from = Integer.parseInt(range.substring(6, range.length() - 1));
        }
        if (from >= body.length && from > 0) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (from > 0)
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        OutputStream out = exchange.getResponseBody();
        out.write(body, from, body.length - from);
        out.close();
    }

    private byte[] encode(File page, String host) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(page), "UTF-8"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(6);
        out.writeInt(0);
        for (int i = 0; i < 5; i++) out.writeShort(0);
        out.writeInt(0);
        for (int i = 0; i < 6; i++) out.writeShort(0);
        out.writeByte(0);
        out.writeUTF(in.readLine());
        out.writeByte('1');
        out.writeInt(0);
        if (query != null) {
            for (String pair : query.split("&")) {
                out.writeByte('T');
                writeString(out, URLDecoder.decode(pair, "UTF-8"));
            }
        }
        for (String line; (line = in.readLine()) != null; ) {
            if (line.length() == 0) continue;
            String[] fields = line.split("\\|", -1);
            char tag = line.charAt(0);
            int at = FIELDS.indexOf(" " + tag);
            String kinds = at < 0 ? "" : FIELDS.substring(at + 2, FIELDS.indexOf(' ', at + 1));
            byte[] image = null;
            out.writeByte(tag);
            for (int k = 0; k < kinds.length(); k++) {
                String value = fields[k + 1];
                switch (kinds.charAt(k)) {
                case 's': writeString(out, tag == 'L' && value.startsWith("/") ? "http://" + host + value : value); break;
                case 'u': out.writeUTF(value); break;
                case 'b': out.writeByte(Integer.parseInt(value)); break;
                case '2': out.writeShort(Integer.parseInt(value)); break;
                case 'i':
                    image = Files.readAllBytes(new File(folder, value).toPath());
                    out.writeShort(image.length);
                    break;
                }
            }
            if (image != null) out.write(image);
        }
        in.close();
        out.writeByte('Q');
        return bytes.toByteArray();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] utf = s.getBytes("UTF-8");
        out.writeShort(utf.length);
        out.write(utf);
    }
}
