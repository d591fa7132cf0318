/*
 * Replaces emoticon tags of the form [f0NN], with NN from 00 to 79, in a SpannableString by inline
 * images, and returns the same object with ImageSpans set on it. Each tag's drawable is found by
 * reflection on R.drawable. Matches are handled one per recursive call, and each call resumes
 * after the span set by the previous one. Any exception stops the work, and the spans already set
 * are kept.
 */
package tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.fn.FNApplication;
import com.newfn.R;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功 能：表情转化，通过正则用表情图片替换表情文本
 */
public class ExpressionUtil {

    public static SpannableString getExpressionString(
            SpannableString Str, int start) {
        try {
            Pattern pattern = Pattern.compile("\\[f0[0-7][0-9]\\]", Pattern.CASE_INSENSITIVE);  // 正则表达式匹配字符串表情
            Matcher matcher = pattern.matcher(Str);
            while (matcher.find()) {
                String key = matcher.group();
                if(matcher.start() < start){
                    continue;
                }
                // The field name is the tag without its brackets, e.g. "[f012]" gives "f012", and
                // the field's static int value is the drawable id.
                Field field =R.drawable.class.getDeclaredField(key.substring(1, 5));
                int resId = Integer.parseInt(field.get(null).toString());

                if (resId != 0) {

                    Bitmap bitmap = BitmapFactory.decodeResource(FNApplication.getContext().getResources(), resId);  // 通过图片资源id来得到bitmap，用一个ImageSpan来包装
                    ImageSpan imageSpan = new ImageSpan(bitmap);  // 用bitmap创建ImageSpan
                    int end = matcher.start()  + key.length();   // 计算该图片名字的长度，也就是要替换的字符串的长度
                    Str.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    if(end < Str.length()){
                        //如果整个字符串还未验证完，则继续。。
                        getExpressionString(Str, end);
                    }
                    break;//验证成功则跳出循环。
                }
            }
        }catch (Exception e){}
        return Str;
    }

}
