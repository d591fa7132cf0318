// Stand-in for the app's back-end server (not served anywhere): the pages, pictures and files the server links.
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static server.State.s;

/**
 * The web pages and files the app opens or downloads: avatars and other pictures (drawn here), the
 * update APK, the resource files of getResCfg.do, static pages and files under web/ on the class path
 * (stubs/server/data/web), pages built from the state (résumé, news and notice details, web apps),
 * and the browser's upload target /pages/upload.do. Called with the State locked.
 */
final class Media {
    private final Server server;
    private final Api api;
    private final State st;

    Media(Server server, Api api) {
        this.server = server;
        this.api = api;
        this.st = server.state;
    }

    /** The page or file at this path, or null when the path is an API call. */
    @SuppressWarnings("unchecked")
    Object answer(Server.Req r) {
        String p = r.path;
        String me = r.session == null ? null : r.session.user;
        if (p.startsWith("/upload/head/") && p.endsWith(".png")) {
            String code = p.substring("/upload/head/".length(), p.length() - 4);
            boolean big = code.endsWith("_big");
            code = big ? code.substring(0, code.length() - 4) : code;
            if (!st.users.containsKey(code)) {
                return null;
            }
            byte[] own = st.avatars.get(code);
            return png(own != null ? own : pic(big ? 320 : 96, color(code), true));
        }
        if (p.startsWith("/upload/icons/") || p.startsWith("/upload/news/") || p.startsWith("/upload/appThemes/")) {
            return png(pic(p.startsWith("/upload/news/") ? 640 : 96, color(p), false));
        }
        if (p.equals("/upload/qr/app.png")) {
            return png(qr(server.baseUrl() + "/download/latest.apk"));
        }
        if (p.startsWith("/upload/files/")) {
            byte[] b = st.uploads.get(p);
            return b == null ? null : new Server.Reply(b, "application/octet-stream", p.substring(p.lastIndexOf('/') + 1));
        }
        if (p.startsWith("/download/") && p.endsWith(".apk")) {
            String file = p.substring("/download/".length());
            String current = s((Map<String, Object>) st.seed.get("version"), "file");
            return new Server.Reply(apk(current), "application/vnd.android.package-archive", file.equals("latest.apk") ? current : file);
        }
        if (p.startsWith("/syncResource/files/")) {
            byte[] b = resource(p.substring("/syncResource/files/".length()));
            return b == null ? null : new Server.Reply(b, "application/octet-stream", null);
        }
        if (p.startsWith("/files/")) {
            byte[] b = classpath("web" + p);
            return b == null ? null : new Server.Reply(b, p.endsWith(".pdf") ? "application/pdf" : "application/octet-stream", p.substring(7));
        }
        if (p.equals("/pages/upload.do")) {
            return upload(r);
        }
        if (p.equals("/pages/im/vita/detail.html")) {
            for (Map<String, Object> u : st.users.values()) {
                if (s(u, "pk_psndoc").equals(r.p("pk_psndoc"))) {
                    Map<String, Object> info = api.userInfo(u, me);
                    return html(s(u, "name") + "的简历", "<p>部门：" + info.get("orgname") + " " + info.get("deptname") + "</p><p>岗位："
                            + s(u, "gangwei") + "</p><p>电话：" + s(u, "mobile") + "</p><p>邮箱：" + s(u, "email") + "</p><p>" + s(u, "resume") + "</p>");
                }
            }
            return html("简历", "<p>查无此人</p>");
        }
        if (p.equals("/pages/news/detail.html") || p.equals("/pages/info/detail.html")) {
            for (Map<String, Object> n : p.startsWith("/pages/news/") ? st.news : st.notices) {
                if (s(n, "id").equals(r.p("id"))) {
                    if (me != null) {
                        st.markRead(s(n, "id"), me);
                    }
                    return html(s(n, "title"), "<p>" + s(n, "sendtime") + "</p><p>" + s(n, "content") + "</p>");
                }
            }
            return null;
        }
        if (p.equals("/pages/app/view.html")) {
            Map<String, Object> page = (Map<String, Object>) ((Map<String, Object>) st.seed.get("pages")).get(r.p("id"));
            return page == null ? null : html(s(page, "title"), "<p>" + s(page, "body") + "</p>" + BRIDGE);
        }
        if (p.equals("/mobile/about/cpdt.do")) {
            Map<String, Object> v = (Map<String, Object>) st.seed.get("version");
            return new Server.Reply(text("web/cpdt.html").replace("{{versionno}}", s(v, "versionno")).replace("{{releasenote}}", s(v, "releasenote"))
                    .replace("{{versionurl}}", server.baseUrl() + "/download/" + s(v, "file")).getBytes(Server.UTF8), "text/html;charset=UTF-8", null);
        }
        if (p.equals("/mobile/about/about.do")) {
            return new Server.Reply(classpath("web/about.html"), "text/html;charset=UTF-8", null);
        }
        if (p.startsWith("/pages/") && p.endsWith(".html")) {
            byte[] b = classpath("web" + p);
            return b == null ? null : new Server.Reply(b, "text/html;charset=UTF-8", null);
        }
        return null;
    }

    /** Buttons that call the app's JS bridge (window.APP.cmd) with what its actions take. */
    private static final String BRIDGE = "<p>"
            + "<button id=\"upload\" onclick=\"window.APP.cmd('upload', JSON.stringify({url: location.origin + '/pages/upload.do', cb: 'uploaded'}))\">上传照片</button> "
            + "<button id=\"location\" onclick=\"window.APP.cmd('location', JSON.stringify({cb: 'located'}))\">定位</button> "
            + "<button id=\"viewImg\" onclick=\"window.APP.cmd('viewImg', JSON.stringify({srcs: [location.origin + '/upload/news/n01.png', location.origin + '/upload/news/n02.png'], index: 0}))\">看图</button> "
            + "<button id=\"openPdf\" onclick=\"window.APP.cmd('openPdf', JSON.stringify({url: location.origin + '/files/manual.pdf'}))\">打开手册</button> "
            + "<button id=\"share\" onclick=\"window.APP.cmd('showShare', JSON.stringify({title: document.title, content: document.title, imgUrl: location.origin + '/upload/news/n01.png', url: location.href}))\">分享</button> "
            + "<button id=\"close\" onclick=\"window.APP.cmd('close', '')\">关闭</button></p>"
            + "<p id=\"result\"></p><script>function uploaded(r){document.getElementById('result').innerText=JSON.stringify(r);}"
            + "function located(r){document.getElementById('result').innerText=r.lng+','+r.lat;}</script>";

    private Object upload(Server.Req r) {
        byte[] file = r.parts.get("file");
        if (file == null) {
            return Api.map("code", 500, "msg", "没有收到文件");
        }
        String name = r.fileNames.get("file").replaceAll("[^\\w.\\-]", "_");
        String path = "/upload/files/" + st.nextId("f") + "/" + name;
        st.uploads.put(path, file);
        return Api.map("code", 200, "msg", "上传成功", "data", Api.map("name", name, "size", file.length, "url", server.baseUrl() + path, "desc", r.p("desc")));
    }

    /** Bytes of a getResCfg.do resource: a generated picture or a theme file, null if unknown. */
    @SuppressWarnings("unchecked")
    byte[] resource(String key) {
        Map<String, Object> res = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) st.seed.get("resCfg")).get("resources")).get(key);
        if (res == null) {
            return null;
        }
        if (res.containsKey("theme")) {
            Object theme = ((Map<String, Object>) st.seed.get("themes")).get(s(res, "theme"));
            return Server.GSON.toJson(theme).getBytes(Server.UTF8);
        }
        return encode(picture(240, color(key), false), s(res, "image"));
    }

    private static Server.Reply png(byte[] b) {
        return new Server.Reply(b, "image/png", null);
    }

    private static Server.Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>"
                + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
        return new Server.Reply(page.getBytes(Server.UTF8), "text/html;charset=UTF-8", null);
    }

    private static byte[] classpath(String name) {
        InputStream in = Media.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            return Server.readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(String name) {
        return new String(classpath(name), Server.UTF8);
    }

    private static int color(String seed) {
        return Color.HSBtoRGB((seed.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
    }

    /** A square picture in one colour, with a light disc (avatars) or a light band. */
    private static BufferedImage picture(int size, int rgb, boolean disc) {
        BufferedImage img = new BufferedImage(size, disc ? size : size / 2 + size / 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(255, 255, 255, 160));
        if (disc) {
            g.fillOval(size / 4, size / 6, size / 2, size / 2);
            g.fillOval(size / 8, size * 2 / 3, size * 3 / 4, size / 2);
        } else {
            g.fillRect(0, img.getHeight() * 2 / 3, img.getWidth(), img.getHeight() / 6);
        }
        g.dispose();
        return img;
    }

    private static byte[] pic(int size, int rgb, boolean disc) {
        return encode(picture(size, rgb, disc), "png");
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] qr(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
                }
            }
            return encode(img, "png");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A zip with the shape of an APK (its content is not installable). */
    private static byte[] apk(String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            // a fixed time, so that the same version is the same bytes on every download
            ZipEntry entry = new ZipEntry("AndroidManifest.xml");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(("<manifest package=\"com.newfn\" name=\"" + name + "\"/>").getBytes(Server.UTF8));
            zip.closeEntry();
            entry = new ZipEntry("classes.dex");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(new byte[4096]);
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
