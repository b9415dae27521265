/*
 * Builds an explicit multi-image send intent for one fixed package and activity, turning each
 * local path into a file Uri, and shows a toast instead of failing when that activity cannot be
 * started. The three public methods differ only in the target component and in whether caption
 * text is passed; only sharePicToWXCircle forwards text.
 */
package com.pelneno.mglfc.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ShareUtils {

    public static void sharePicToWXFriend(Context context, ArrayList<String> listImg){
        sharePics(context, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", null, listImg);
    }

    public static void sharePicToWXCircle(Context context, String shareMsg, ArrayList<String> listImg){
        sharePics(context, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", shareMsg, listImg);
    }

    public static void sharePicToQQFriend(Context context, ArrayList<String> listImg){
        sharePics(context, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", null, listImg);
    }

    /**
     * A null text adds no Kdescription extra; an empty listImg still starts the activity, with an
     * empty stream list.
     */
    private static void sharePics(Context context, String pkg, String cls, String text, ArrayList<String> listImg){
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : listImg) {
            uris.add(Uri.fromFile(new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setComponent(new ComponentName(pkg, cls));
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if(text != null){
            intent.putExtra("Kdescription", text);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未安装该应用，无法分享", Toast.LENGTH_SHORT).show();
        }
    }

}
