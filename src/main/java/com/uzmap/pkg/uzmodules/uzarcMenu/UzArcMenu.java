/*
 * Lets web-page scripts open, show, hide and close floating arc or straight-line menus drawn over
 * the current window. Each open call gets a new numeric id, which goes back to the script at once;
 * an AsyncTask then decodes the item images, and on the main thread builds the menu, inserts it
 * and attaches click handlers. Item clicks report the menu id and item index through the same
 * callback context. A full-screen root view collapses every menu registered for click shielding
 * when the user touches down outside them. The id-to-menu map and the shielding list are shared by
 * all opens and cleared on clean-up.
 */
package com.uzmap.pkg.uzmodules.uzarcMenu;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建一个弧形菜单
 *
 */
public class UzArcMenu extends UZModule {// 声明控件变量

    /**
     * Counts opens; it is incremented before use, so the first menu gets 1 and an id of 0 never
     * matches a menu.
     */
    private int id;// 模块唯一id，ArcMenu的唯一回调id，可用来区分操作是哪一个菜单
    private float density;
    private RelativeLayout arcMenu;
    private int type;// 模块类型 0表示弧形 1表示直线型
    private JSONArray jsonArray;//存放导航数据的JSON数组
    private UZModuleContext moduleContext;//js调用native的上下文环境对象
    private int imageWidth;// 小图标的宽度
    private int imageHeight;// 小图标的高度
    private int windowWidth;
    private int windowHeight;
    /**
     * One result object shared by every callback; each writer removes its keys afterwards so stale
     * id or index values do not leak into the next callback.
     */
    private JSONObject ret = new JSONObject();
    private Map<Integer, ImageView> map = new HashMap<Integer, ImageView>();// 存放小图标的集合
    /**
     * Maps each open's id to its menu view, so close, show and hide can find it.
     */
    private Map<Integer, RelativeLayout> relativeMap = new HashMap<Integer, RelativeLayout>();
    /**
     * Menus that collapse when the root view sees a touch-down.
     */
    private List<RelativeLayout> shieldClickMenus = new ArrayList<RelativeLayout>();// 存放RelativeLayout的集合

    @SuppressLint("NewApi")
    public UzArcMenu(UZWebView webView) {
        super(webView);
        // Full-screen transparent layer under the menus, used only to detect touches that should
        // collapse expanded menus.
        RelativeLayout rootView = new RelativeLayout(this.mContext);
        rootView.setAlpha(1);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Iterator<RelativeLayout> it = shieldClickMenus.iterator();
                        while (it.hasNext()) {
                            RelativeLayout layout = it.next();
                            if (layout instanceof ArcMenu) {
                                ((ArcMenu) layout).disExpand();
                            } else if (layout instanceof RayMenu) {
                                ((RayMenu) layout).disExpand();
                            }

                        }
                        break;

                }
                // Returning false leaves the touch unconsumed, so the page below still receives
                // it.
                return false;
            }
        });
        insertViewToCurWindow(rootView, layoutParams);
    }

    @UzJavascriptMethod
    public void jsmethod_open(UZModuleContext moduleContext) {
        // 计算px与dp之间的转换关系，目的是兼容各种分辨率
        DisplayMetrics metric = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
        density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
        windowWidth = metric.widthPixels; // 屏幕宽度
        windowHeight = metric.heightPixels; // 屏幕高度
        // The id is taken before the task starts, and the task keeps its own copy, so a later open
        // cannot change which id this menu reports.
        id++;
        this.moduleContext = moduleContext;
        // 使用AsyncTask异步调用对菜单控件赋值
        new myAsynctask(id, moduleContext).execute();
        // 回调API给JS，ID与JS端关联起来
        try {
            ret.put("id", id);
            // The id goes back to the script before the menu exists, because the task finishes
            // later.
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Clears the key so the shared result object is empty again for item-click callbacks.
            if (ret != null) {
                if (ret.has("id")) {
                    ret.remove("id");
                }
            }
        }
    }

    /**
     * Bitmaps are decoded in doInBackground; onPostExecute runs on the main thread, where the menu
     * view is built and inserted. Each task keeps its own open's id, context and item views.
     */
    private class myAsynctask extends AsyncTask<Void, Void, Void> {

        private final int id;
        private final UZModuleContext moduleContext;
        /**
         * TreeMap keeps keys in ascending item order, so items are added to the menu in the order
         * the script listed them.
         */
        private final Map<Integer, ImageView> map = new TreeMap<Integer, ImageView>();
        private JSONArray jsonArray;
        private int imageWidth;
        private int imageHeight;

        myAsynctask(int id, UZModuleContext moduleContext) {
            this.id = id;
            this.moduleContext = moduleContext;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The items array must be present; a missing array makes the loop fail on length().
            jsonArray = moduleContext.optJSONArray("items");// 获取JS传过来的小图标的数据
            // 迭代为每个小图标创建ImageView
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                String img = jsonObject.optString("img");
                String pathname = makeRealPath(img);
                Bitmap bitmap = generateBitmap(pathname);

                String imgLight = jsonObject.optString("imgLight");
                String lightmapath = makeRealPath(imgLight);
                Bitmap lightbitmap = generateBitmap(lightmapath);

                ImageView imageView = new ImageView(mContext);
                // The size comes from dp values scaled by screen density, for example w 30 at
                // density 2 gives 60 px. A width of 0 replaces both width and height with 40 dp,
                // even if h was given.
                imageWidth = (int) (jsonObject.optInt("w") * density);
                imageHeight = (int) (jsonObject.optInt("h") * density);
                if (imageWidth == 0) {
                    imageWidth = UZUtility.dipToPix(40);
                    imageHeight = UZUtility.dipToPix(40);
                }
                // 给ImageView设置小图标的宽高
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        imageWidth, imageHeight);
                imageView.setLayoutParams(layoutParams);
                // The normal image is the default state and the light image shows while pressed.
                imageView.setImageDrawable(addStateDrawable(new BitmapDrawable(bitmap), new BitmapDrawable(lightbitmap)));
                // Items whose normal image fails to decode are left out, but the key stays the
                // original position. With items 0 to 2 and item 1 failing, keys are 0 and 2, and
                // tapping the second visible item reports index 2.
                if (bitmap != null)
                    map.put(i, imageView);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            JSONObject mainMenu = moduleContext.optJSONObject("mainMenu");//获取JS端传过来的东西
            // A main-menu width of 0 falls back to 50 by 50 dp, whatever h holds.
            int width = (int) (mainMenu.optInt("w") * density);
            int height = (int) (mainMenu.optInt("h") * density);
            if (width == 0) {
                width = UZUtility.dipToPix(50);
                height = UZUtility.dipToPix(50);
            }
            //设置中心图片
            String centerImg = mainMenu.optString("img");
            String centerpathname = makeRealPath(centerImg);
            Bitmap centerbitmap = generateBitmap(centerpathname);

            String centerImgLight = mainMenu.optString("imgLight");
            String centerimgLightpath = makeRealPath(centerImgLight);
            Bitmap centerLightbitmap = generateBitmap(centerimgLightpath);
            // A numeric type is read first, and the strings "arc" or "straight" override it with 0
            // or 1.
            type = moduleContext.optInt("type");
            String typeStr = moduleContext.optString("type");
            if (typeStr.equals("arc")) {
                type = 0;
            } else if (typeStr.equals("straight")) {
                type = 1;
            }
            //设置菜单弹出半径
            int radius = moduleContext.optInt("radius", 100);
            int x = mainMenu.optInt("x");
            int y = mainMenu.optInt("y");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            switch (type) {
                case 0:
                    //弧形菜单的构造方法
                    arcMenu = new ArcMenu(mContext, moduleContext, centerbitmap, centerLightbitmap, width, height, imageWidth, (int) (radius * density), x, y);
                    relativeMap.put(id, arcMenu);
                    break;
                case 1:
                    //直线型菜单的构造方法
                    arcMenu = new RayMenu(mContext, moduleContext, centerbitmap, centerLightbitmap, width, height, imageWidth);
                    relativeMap.put(id, arcMenu);
                    break;
            }
            // Shielding is on unless the script passes false.
            if (moduleContext.optBoolean("shieldClick", true)) {
                shieldClickMenus.add(arcMenu);
            }
            String fixedOn = moduleContext.optString("fixedOn");
            boolean fixed = moduleContext.optBoolean("fixed", true);
            // The menu is inserted before its items are added. fixedOn and fixed pass straight to
            // the window insertion, and fixed defaults to true.
            insertViewToCurWindow(arcMenu, params, fixedOn, fixed);
            for (int j : map.keySet()) {
                // Copied into a final local so each listener captures its own item index.
                final int position = j;
                ImageView imageView = map.get(j);

                switch (type) {
                    case 0:
                        ((ArcMenu) arcMenu).addItem(imageView, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    // Item clicks reuse the open's callback context, so the script
                                    // tells opens and clicks apart by the presence of index.
                                    ret.put("id", id);
                                    ret.put("index", position);
                                    moduleContext.success(ret, false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (ret != null) {
                                        if (ret.has("id")) {
                                            ret.remove("id");
                                        }
                                        if (ret.has("index")) {
                                            ret.remove("index");
                                        }
                                    }
                                }

                            }
                        });
                        break;
                    case 1:
                        ((RayMenu) arcMenu).addItem(imageView, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    ret.put("id", id);
                                    ret.put("index", position);
                                    moduleContext.success(ret, false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (ret != null) {
                                        if (ret.has("id")) {
                                            ret.remove("id");
                                        }
                                        if (ret.has("index")) {
                                            ret.remove("index");
                                        }
                                    }
                                }

                            }
                        });
                        break;
                }

            }
        }


    }

    /**
     * StateListDrawable uses the first state set that matches. The pressed entry must come before
     * the empty set, because the empty set matches every state and would hide the pressed image.
     */
    private StateListDrawable addStateDrawable(BitmapDrawable nomalDrawable, BitmapDrawable pressDrawable) {
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        sd.addState(new int[]{},//默认状态
                nomalDrawable);//非按下状态
        return sd;
    }

    @UzJavascriptMethod
    public void jsmethod_close(UZModuleContext moduleContext) {

        // A missing id reads as 0, which no menu uses, so the call does nothing.
        int id = moduleContext.optInt("id");
        RelativeLayout arcmenu = relativeMap.get(id);
        if (arcmenu != null) {
            relativeMap.remove(id);
            // The menu is also dropped from the shielding list, so later touches no longer try to
            // collapse a removed view.
            shieldClickMenus.remove(arcmenu);
            removeViewFromCurWindow(arcmenu);
        }
    }

    public void jsmethod_show(UZModuleContext moduleContext) {
        int id = moduleContext.optInt("id");
        RelativeLayout arcmenu = relativeMap.get(id);
        if (arcmenu != null) {
            // Unknown ids are ignored. VISIBLE and GONE only toggle the view and keep it
            // registered, unlike close.
            arcmenu.setVisibility(View.VISIBLE);
        }
    }

    public void jsmethod_hide(UZModuleContext moduleContext) {
        int id = moduleContext.optInt("id");
        RelativeLayout arcmenu = relativeMap.get(id);
        if (arcmenu != null) {
            arcmenu.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onClean() {
        if (ret != null) {
            if (ret.has("id")) {
                ret.remove("id");
            }
            if (ret.has("index")) {
                ret.remove("index");
            }
        }
        relativeMap.clear();
        shieldClickMenus.clear();
        map.clear();
    }

    //生成位图的方法
    public Bitmap generateBitmap(String pathname) {
        try {
            String path;
            // An asset image is copied into the external cache dir under its lower-cased file
            // name, then read from that copy. For example, a path ending in Icon.PNG becomes cache
            // file icon.png, and two assets whose names differ only in case share one file.
            if (pathname.contains("android_asset")) {
                int index = pathname.lastIndexOf('/');
                String tarName = pathname.substring(index + 1, pathname.length()).toLowerCase();
                File file = new File(mContext.getExternalCacheDir(), tarName);
                path = file.getAbsolutePath();
                InputStream inputStream = UZUtility.guessInputStream(pathname);
                copy(inputStream, file);
            } else if (pathname.contains("file://")) {
                path = substringAfter(pathname, "file://");
            } else {
                path = pathname;
            }
            InputStream inputStream = UZUtility.guessInputStream(path);
            try {
                // The result is null when the stream is not a decodable image. An IOException also
                // yields null, which callers treat as a missing image.
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isEmpty(CharSequence cs) {
        // Null and length 0 both count as empty.
        return (cs == null) || (cs.length() == 0);
    }

    /**
     * Returns the text after the first match of separator. An empty or null input is returned
     * unchanged, and a null or absent separator gives "". For example ("a=b=c", "=") gives "b=c".
     */
    public String substringAfter(String str, String separator) {
        if (isEmpty(str)) {
            return str;
        }
        if (separator == null) {
            return "";
        }
        int pos = str.indexOf(separator);
        if (pos == -1) {
            return "";
        }
        return str.substring(pos + separator.length());
    }

    /**
     * Takes ownership of src and closes it. An existing dst is overwritten from the start, because
     * FileOutputStream truncates it.
     */
    private void copy(InputStream src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            if (!dst.exists()) {
                dst.createNewFile();
            }
            in = src;
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, and only len bytes of each 1 KB chunk are written,
            // so the last short chunk is copied exactly.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            // The nested finally makes sure the output is closed even when closing the input
            // throws.
            try {
                if (in != null) {
                    in.close();
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }
}
