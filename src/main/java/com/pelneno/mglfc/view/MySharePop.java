/*
 * Shows a full-screen popup that offers to share the saved images to several targets and closes
 * itself after any choice. Each share button passes the image paths to ShareUtils, and only the
 * circle option also passes the title text. Tapping the backdrop or the cancel button just
 * dismisses it.
 */
package com.pelneno.mglfc.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.pelneno.mglfc.R;
import com.pelneno.mglfc.util.ShareUtils;

import java.util.ArrayList;

public class MySharePop {

    public static void show(final Context context, View parent, final ArrayList<String> listImg, final String shareMsg){
        final PopupWindow pop = new PopupWindow(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_share, null);
        View view_holder = contentView.findViewById(R.id.layout_holder);
        // Only the holder view is animated, so the sheet slides in while the backdrop stays still.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.pull_bottom_in);
        view_holder.startAnimation(anim);
        contentView.findViewById(R.id.view_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });
        contentView.findViewById(R.id.tv_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.sharePicToWXFriend(context, listImg);
                pop.dismiss();
            }
        });
        contentView.findViewById(R.id.tv_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.sharePicToWXCircle(context, shareMsg, listImg);
                pop.dismiss();
            }
        });
        contentView.findViewById(R.id.tv_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.sharePicToQQFriend(context, listImg);
                pop.dismiss();
            }
        });
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });
        // Full width and height make the popup, and its tappable backdrop, cover the whole screen.
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // An empty background together with focusable and outside-touchable lets back presses and
        // outside touches close the popup.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(contentView);
        pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        // Applies the size and touch settings to the popup now that it is showing.
        pop.update();
    }

}
