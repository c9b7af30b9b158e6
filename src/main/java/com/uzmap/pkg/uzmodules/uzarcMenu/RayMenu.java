package com.uzmap.pkg.uzmodules.uzarcMenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * 直线型菜单: like ArcMenu, but the items show in one row to the right of the main button, in their
 * order. Its position is mainMenu's x and y, in dp.
 */
public class RayMenu extends ArcMenu {

    private final int gap;// 小图标之间的间距，px

    public RayMenu(Context context, UZModuleContext moduleContext, Bitmap centerBitmap, Bitmap centerLightBitmap,
                   int width, int height, int itemWidth) {
        // Radius 0, as no circle is used; mainMenu must be present or this throws.
        super(context, moduleContext, centerBitmap, centerLightBitmap, width, height, itemWidth, 0,
                moduleContext.optJSONObject("mainMenu").optInt("x"), moduleContext.optJSONObject("mainMenu").optInt("y"));
        // Items 60 px wide are 15 px apart.
        gap = itemWidth / 4;
    }

    @Override
    protected void placeItems() {
        int left = mainParams.leftMargin + mainParams.width + gap;
        for (View item : items) {
            LayoutParams params = (LayoutParams) item.getLayoutParams();
            params.leftMargin = left;
            // Centred on the main button's height; an odd difference leaves the item half a pixel
            // higher.
            params.topMargin = mainParams.topMargin + (mainParams.height - params.height) / 2;
            left += params.width + gap;
        }
        requestLayout();
    }
}
