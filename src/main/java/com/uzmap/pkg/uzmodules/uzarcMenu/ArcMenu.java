package com.uzmap.pkg.uzmodules.uzarcMenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * 弧形菜单: a main button that, tapped, shows the items centred on a circle of the radius around its
 * centre, spread evenly along the quarter of it that faces the middle of the screen.
 */
public class ArcMenu extends RelativeLayout {

    /**
     * These are also the main button's own params; placeItems reads its px position and size from
     * them.
     */
    protected final LayoutParams mainParams;// 中心按钮的位置与大小，px
    protected final List<View> items = new ArrayList<View>();
    private final int radius;
    private boolean expanded;

    /**
     * width, height and radius are px; x and y are dp from the top left.
     */
    public ArcMenu(Context context, UZModuleContext moduleContext, Bitmap centerBitmap, Bitmap centerLightBitmap,
                   int width, int height, int itemWidth, int radius, int x, int y) {
        super(context);
        this.radius = radius;
        ImageView mainButton = new ImageView(context);
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable shows the first state that matches, and the empty set matches every
        // state, so pressed must be added first.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(centerLightBitmap));
        drawable.addState(new int[]{}, new BitmapDrawable(centerBitmap));
        mainButton.setImageDrawable(drawable);
        mainParams = new LayoutParams(width, height);
        mainParams.leftMargin = UZUtility.dipToPix(x);
        mainParams.topMargin = UZUtility.dipToPix(y);
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
        addView(mainButton, mainParams);
    }

    /**
     * The item keeps the size of its layout params; tapped, it runs the listener and collapses the menu.
     */
    public void addItem(View item, final OnClickListener listener) {
        item.setVisibility(expanded ? VISIBLE : GONE);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                disExpand();
            }
        });
        items.add(item);
        addView(item);
        // Every item is placed again, since each angle depends on the count.
        placeItems();
    }

    public void disExpand() {
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (View item : items) {
            item.setVisibility(expanded ? VISIBLE : GONE);
        }
    }

    protected void placeItems() {
        int centerX = mainParams.leftMargin + mainParams.width / 2;
        int centerY = mainParams.topMargin + mainParams.height / 2;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A centre exactly on the middle of the screen counts as right or below, so its items go
        // left or up.
        int directionX = centerX < metrics.widthPixels / 2 ? 1 : -1;
        int directionY = centerY < metrics.heightPixels / 2 ? 1 : -1;
        for (int i = 0; i < items.size(); i++) {
            // One item sits at 45°; three get 0°, 45° and 90°. With centre (70, 90), radius 200
            // and 60 px items, the 45° item's left is round(70 + 141.4) − 30 = 181.
            double angle = items.size() == 1 ? Math.PI / 4 : Math.PI / 2 * i / (items.size() - 1);
            LayoutParams params = (LayoutParams) items.get(i).getLayoutParams();
            params.leftMargin = (int) Math.round(centerX + directionX * radius * Math.cos(angle)) - params.width / 2;
            params.topMargin = (int) Math.round(centerY + directionY * radius * Math.sin(angle)) - params.height / 2;
        }
        requestLayout();
    }
}
