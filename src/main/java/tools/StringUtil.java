/*
 * Checks strings for emptiness and opens a file in an outside app chosen by its type. OpenFile
 * takes the caller's type hint or, when it is null or "null", asks FileType for one, then switches
 * on it. A few types launch a fixed reader, MuPDFActivity or a package-archive intent directly.
 * Office types go to a WPS activity with a read-only bundle. The rest are turned into a MIME type
 * for a generic ACTION_VIEW intent. If starting fails, a Toast is posted through
 * FNApplication.handler.
 */
package tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.fn.FNApplication;

import java.io.File;

/**
 * 类功能描述：字符串判空及按类型打开文件
 */

public class StringUtil {
    /**
     * 判断一个字符串是不是null
     * @param str
     * @return true 空，false 不空
     */
    public static boolean isNull(String str){
        // The literal text "null" counts as empty, as well as a real null or "", so values that
        // were turned into strings from null are treated as missing.
        return "null".equals(str)||str == null|| ""
                .equals(str);
    }

    public static void OpenFile(File fl,Context context,String mimeType){

        Intent intent = new Intent();
        String type;
        try {
            // Concatenating with "" turns a null argument into "null", so both null and the
            // literal "null" fall back to detecting the type from the file itself.
            if("null".equals(""+mimeType)){
                type = FileType.getFileType(fl);//未指定类型时根据文件判断
            }else {
                type = mimeType.toLowerCase();
            }
            // String switch labels match exactly, so the type must already be lowercase; the value
            // from FileType is used as returned.
            switch (type) {
                // The edc type is handed to an explicit component in another package, with the
                // path under "ktpath". No NEW_TASK flag is added here, unlike the generic intent.
                case "edc":
                    ComponentName component = new ComponentName(
                            "com.kinsec.readersim",
                            "com.kinsec.pdfread.PdfKt");
                    Intent readerIntent = new Intent();
                    readerIntent.putExtra("key", "KTread");
                    readerIntent.putExtra("ktpath", fl.getAbsolutePath());
                    readerIntent.setComponent(component);
                    readerIntent.setAction(Intent.ACTION_VIEW);
                    context.startActivity(readerIntent);
                    return;
                // PDFs open in the bundled MuPDF viewer, which gets the absolute path in the
                // "path" extra.
                case "pdf":
                    Intent i= new Intent(context,MuPDFActivity.class);
                    i.putExtra("path",fl.getAbsolutePath());
                    context.startActivity(i);
                    return;
                // Office and text formats go to WPS first. This try either returns after starting
                // WPS or, if that fails, falls into the catch. The catch's break leaves the outer
                // switch, so control never runs on into the ogg case.
                case "wps":
                case "doc":
                case "txt":
                case "pps":
                case "xml":
                case "htm":
                case "html":
                case "ppt":
                case "pptx":
                case "xlsx":
                case "docx":
                case "rtf":
                case "xls":
                case "dot":
                case "wpt":
                case "dotx":
                case "docm":
                case "dotm":
                case "xlt":
                case "et":
                case "ett":
                case "xltx":
                case "csv":
                case "xlsb":
                case "xlsm":
                case "dps":
                case "pot":
                case "dpt":
                case "potx":
                case "ppsx":
                case "pptm":
                case "potm":
                case "ppsm":
                    try {
                        // A file without a dot in its name is renamed on disk to carry the type as
                        // its extension, e.g. /x/report with type docx becomes /x/report.docx, and
                        // the new File is used from then on.
                        if(!fl.getName().contains(".")){
                            String nm = fl.getAbsolutePath()+"."+type;
                            File renamed = new File(nm);
                            fl.renameTo(renamed);
                            fl = renamed;
                        }

                        // The bundle asks WPS to open the file read-only and names this app as the
                        // caller. Because of the explicit class name, a device without that
                        // package throws here and reaches the catch.
                        Intent wpsintent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("OpenMode", "ReadOnly");
                        bundle.putString("ThirdPackage", context.getPackageName());
                        wpsintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        wpsintent.setAction(Intent.ACTION_VIEW);
                        wpsintent.setClassName("com.kingsoft.moffice_pro", "cn.wps.moffice.documentmanager.PreStartActivity2");
                        wpsintent.setData(Uri.fromFile(fl));
                        wpsintent.putExtras(bundle);
                        context.startActivity(wpsintent);
                        return;
                    }catch (Exception e){
                        switch (type) {
                            case "wps":
                                type = "application/vnd.ms-works";
                                break;
                            case "doc":
                                type = "application/vnd.ms-word";
                                break;
                            case "txt":
                                type = "text/plain";
                                break;
                            case "pps":
                                type = "application/vnd.ms-powerpoint";
                                break;
                            case "xml":
                                type = "text/xml";
                                break;
                            case "htm":
                                type = "text/html";
                                break;
                            case "html":
                                type = "text/html";
                                break;
                            case "ppt":
                                type = "application/vnd.ms-powerpoint";
                                break;
                            case "pptx":
                                type = "application/vnd.ms-powerpoint";
                                break;
                            case "xlsx":
                                type = "application/vnd.ms-excel";
                                break;
                            case "docx":
                                type = "application/vnd.ms-word";
                                break;
                            case "rtf":
                                type = "application/rtf";
                                break;
                            case "pdf":
                                type = "application/pdf";
                                break;
                            case "xls":
                                type = "application/vnd.ms-excel";
                                break;
                            default:
                                type = "*/*";
                                break;
                        }
                        break;
                    }
                // From here on, each case only sets a MIME type and breaks to the shared
                // ACTION_VIEW intent after the switch.
                case "ogg":
                    type = "audio/ogg";
                    break;
                case "jar":
                    type = "application/java-archive";
                    break;
                case "class":
                case "bin":
                case "exe":
                    type = "application/octet-stream";
                    break;
                case "bmp":
                    type = "image/bmp";
                    break;
                case "log":
                    type = "text/plain";
                    break;
                case "prop":
                    type = "text/plain";
                    break;
                case "rc":
                    type = "text/plain";
                    break;
                case "sh":
                    type = "text/plain";
                    break;
                case "jpg":
                    type = "image/jpeg";
                    break;
                case "js":
                    type = "application/x-javascript";
                    break;
                case "m4a":
                case "m4b":
                    type = "audio/mp4a-latm";
                    break;
                case "java":
                    type = "text/plain";
                    break;
                case "jpeg":
                    type = "image/jpeg";
                    break;
                case "m3u":
                    type = "audio/x-mpegurl";
                    break;
                case "m4p":
                    type = "audio/mp4a-latm";
                    break;
                case "m4u":
                    type = "video/vnd.mpegurl";
                    break;
                case "m4v":
                    type = "video/x-m4v";
                    break;
                case "mp3":
                    type = "audio/x-mpeg";
                    break;
                case "mid":
                case "xmf":
                    type = "audio/*";
                    break;
                case "mov":
                    type = "video/quicktime";
                    break;
                case "mp2":
                    type = "audio/x-mpeg";
                    break;
                case "mp4":
                case "mpg4":
                    type = "video/mp4";
                    break;
                case "mpc":
                    type = "application/vnd.mpohun.certificate";
                    break;
                case "mpe":
                case "mpeg":
                case "mpg":
                    type = "video/mpeg";
                    break;
                case "mpga":
                    type = "audio/mpeg";
                    break;
                case "msg":
                    type = "application/vnd.ms-outlook";
                    break;
                case "png":
                    type = "image/png";
                    break;
                case "wav":
                    type = "audio/x-wav";
                    break;
                case "z":
                    type = "application/x-compress";
                    break;
                case "zip":
                    type = "application/zip";
                    break;
                case "gz":
                    type = "application/x-gzip";
                    break;
                case "rar":
                    type = "application/x-rar-compressed";
                    break;
                case "gtar":
                    type = "application/x-gtar";
                    break;
                case "gif":
                    type = "image/gif";
                    break;
                case "c":
                case "conf":
                case "cpp":
                case "h":
                    type = "text/plain";
                    break;
                case "asf":
                    type = "video/x-ms-asf";
                    break;
                // APKs get their own VIEW intent with the package-archive MIME type and return
                // without reaching the shared intent.
                case "apk":
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//开始一个新的栈展示
                    intent1.setDataAndType(Uri.fromFile(fl), "application/vnd.android.package-archive");
                    context.startActivity(intent1);
                    return;
                case "wma":
                    type = "audio/x-ms-wma";
                    break;
                case "wmv":
                    type = "audio/x-ms-wmv";
                    break;
                case "avi":
                    type = "video/x-msvideo";

                    break;
                case "rmvb":
                    type = "audio/x-pn-realaudio";
                    break;
                case "3gp":
                    type = "video/3gpp";
                    break;
                case "tar":
                    type = "application/x-tar";
                    break;
                case "tgz":
                    type = "application/x-compressed";
                    break;
                default:
                    type = "*/*";
                    break;
            }
            // Shared exit for each case that broke out of the switch, including the WPS fallback.
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//开始一个新的栈展示
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(fl), type);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any exception, such as no activity matching the intent, ends here. Posting through
            // FNApplication.handler runs the Toast on that handler's thread rather than on the
            // caller's.
            FNApplication.handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,"程序没找到可以打开的应用",Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
