package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds a file's type from its first bytes, for files that came without a name. The answer is a
 * lower-case extension as StringUtil.OpenFile expects, or null when the content is not recognised.
 */
public class FileType {
    public static String getFileType(File file) {
        byte[] head = new byte[512];
        int n;
        try {
            InputStream in = new FileInputStream(file);
            try {
                n = in.read(head);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
        if (n <= 0) {
            return null;
        }
        String ascii = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        if (ascii.startsWith("%PDF")) return "pdf";
        if (ascii.startsWith("\u0089PNG")) return "png";
        if (ascii.startsWith("\u00FF\u00D8\u00FF")) return "jpg";
        if (ascii.startsWith("GIF8")) return "gif";
        if (ascii.startsWith("BM")) return "bmp";
        if (ascii.startsWith("PK\u0003\u0004")) return zipType(file);
        if (ascii.startsWith("\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1")) return "doc";
        if (ascii.startsWith("{\\rtf")) return "rtf";
        if (ascii.startsWith("Rar!")) return "rar";
        if (ascii.startsWith("\u001F\u008B")) return "gz";
        if (n > 262 && ascii.startsWith("ustar", 257)) return "tar";
        if (ascii.startsWith("RIFF") && ascii.startsWith("WAVE", 8)) return "wav";
        if (ascii.startsWith("RIFF") && ascii.startsWith("AVI ", 8)) return "avi";
        if (ascii.startsWith("OggS")) return "ogg";
        if (ascii.startsWith("ID3") || (n > 1 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0)) return "mp3";
        if (ascii.startsWith("MThd")) return "mid";
        if (ascii.startsWith(".RMF")) return "rmvb";
        if (ascii.startsWith("0&\u00B2u\u008Ef\u00CF\u0011")) return "asf";
        if (ascii.startsWith("ftyp", 4)) {
            String brand = ascii.substring(8, Math.min(n, 12));
            if (brand.startsWith("3gp")) return "3gp";
            if (brand.startsWith("M4A")) return "m4a";
            if (brand.startsWith("qt")) return "mov";
            return "mp4";
        }
        if (ascii.startsWith("MZ")) return "exe";
        if (ascii.startsWith("\u00CA\u00FE\u00BA\u00BE")) return "class";
        String text = ascii.trim().toLowerCase();
        if (text.startsWith("<?xml")) return "xml";
        if (text.startsWith("<!doctype html") || text.startsWith("<html")) return "html";
        return null;
    }

    /**
     * Office documents, APKs and JARs are zip files; their entries tell them apart.
     */
    private static String zipType(File file) {
        String type = "zip";
        try {
            ZipFile zip = new ZipFile(file);
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith("word/")) return "docx";
                    if (name.startsWith("xl/")) return "xlsx";
                    if (name.startsWith("ppt/")) return "pptx";
                    if (name.equals("AndroidManifest.xml")) return "apk";
                    if (name.equals("META-INF/MANIFEST.MF")) type = "jar";
                }
            } finally {
                zip.close();
            }
        } catch (Exception e) {
        }
        return type;
    }
}
