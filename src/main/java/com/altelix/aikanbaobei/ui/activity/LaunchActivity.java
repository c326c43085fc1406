/*
 * Shows the splash screen. If a stored file id is present, the image for that id is loaded over a
 * launch-icon placeholder, and a service command named getHyInfo is started in the background.
 * Tapping the image moves on to the login screen when no user id is stored, or to the main screen
 * otherwise, and the task is cleared on the way.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.AdvertiseManager;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.AdvertiseService;
import com.altelix.aikanbaobei.util.StringUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

public class LaunchActivity extends Activity implements View.OnClickListener {
    protected DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();
    Timer timer;
    private final long DELAY = 2000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // The launch icon is shown while loading, for an empty URI and on failure. Loaded images
        // are cached both in memory and on disk.
        options = new DisplayImageOptions.Builder().showStubImage(R.mipmap.icon_launch)
                .showImageForEmptyUri(R.mipmap.icon_launch).showImageOnFail(R.mipmap.icon_launch).cacheInMemory().cacheOnDisc()
                .build();

        ImageView image=(ImageView)findViewById(R.id.iv_launch);
        String fileid= AdvertiseManager.getFileid(this);
        // With no stored file id the layout's own image stays. Otherwise the id is formatted into
        // the image URL template.
        if(!TextUtils.isEmpty(fileid))
        imageLoader.displayImage(String.format(NetRequest.imageUrl,fileid),image,options,animateFirstListener);

        image.setOnClickListener(this);
        //获取广告图

        doAsyncCommnad(AdvertiseService.class, "getHyInfo");

    }

    private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Holds the URIs already displayed, so the 500 ms fade plays only the first time each
         * image appears. The list is wrapped as a synchronized list.
         */
        List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        start();
    }

    private void start() {
        //判断是否登录，若未登录调到登录页面，若已登录跳转到主页
        Intent intent;
        if (StringUtil.isBlank(UserManager.getUserId(this))) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // NEW_TASK combined with CLEAR_TASK removes this splash and every other activity in the
        // task, so Back from the next screen does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * Starts the given service class with the command name in the cmdId extra; the service chooses
     * what to do from that name.
     */
    public void doAsyncCommnad(Class<?> service, String cmdId) {
        Intent intent = new Intent(this, service);
        intent.putExtra("cmdId", cmdId);
        startService(intent);
    }
}
