/*
 * Shows one cloud album photo full size in a zoomable view and lets permitted users set or clear
 * it as the family cover, or delete it. newInstance packs the photo's file id, uploader id, cover
 * flag and pager position into arguments, and onCreate unpacks them and builds the image loader
 * options. onCreateView reads the family id, creator flag and shot time from the activity's
 * intent, chooses which buttons to show and starts loading the image. The cover and delete
 * commands share hMap as their parameters, and a successful delete is reported to the hosting
 * activity through Refresh, which is held only between onStart and onStop.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.models.response.PhotoCloud;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.PhotoCloudService;
import com.altelix.aikanbaobei.ui.activity.PhotoCloudDetailActivity;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.dialog.DeleteDialog;
import com.altelix.aikanbaobei.views.widgets.zoomimageview.PhotoView;
import com.altelix.aikanbaobei.views.widgets.zoomimageview.PhotoViewAttacher;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

//云相册大图显示
public class PhotoCloudDetailFragment extends BaseFragment implements DeleteDialog.Dialogcallback {

    //删除回调
    public interface Refresh{
        //刷新list
        void ref4Del(int position);
    }

    /**
     * Set in onStart by casting the hosting activity, so that activity must implement Refresh or
     * the cast throws ClassCastException.
     */
    private Refresh ref;

    String fileId;
    private String photoCreaterId;
    private String shotTime;
    //家庭封面标识
    private String coverFlag;
    //设置/取消设置为家庭封面
    private LinearLayout llCoverSet;
    private TextView tvRemove,tvCoverSet;
    //家庭编号
    private String familyId;
    //是否为家庭创建者
    private boolean isCreater;
    //是否返回刷新状态
    private boolean backRefresh=false;

    //参数
    final HashMap hMap=new HashMap();
    //当前位置
    private int position;
    private PhotoView imageview;
    private PhotoViewAttacher attacher;



    DisplayImageOptions options;

    ImageLoader imageLoader=ImageLoader.getInstance();

    //显示监听-首次显示时淡入动画
    AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();



    /**
     * Fades an image in only the first time its URI finishes loading, remembering each shown URI
     * in a synchronized list. Each successful load also attaches a new PhotoViewAttacher to
     * imageview, so zoom support starts only once a bitmap is shown.
     */
    private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The fade runs for 500 milliseconds and happens once per URI for the lifetime
                    // of this listener.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }

                //扩展功能
                attacher = new PhotoViewAttacher(imageview);
                attacher.setOnMatrixChangeListener(new MatrixChangeListener());
                attacher.setOnPhotoTapListener(new PhotoTapListener());

            }
        }
    }


    /**
     * Android recreates fragments through a public no-argument constructor, so data is passed
     * through the arguments set in newInstance instead.
     */
    public PhotoCloudDetailFragment() {
    }

    public static PhotoCloudDetailFragment newInstance(PhotoCloud photoCloud, int position) {
        PhotoCloudDetailFragment fragment = new PhotoCloudDetailFragment();
        Bundle args = new Bundle();
        args.putString("fileId", photoCloud.getFileId());
        args.putString("photoCreaterId",photoCloud.getUserId());
        args.putString("coverFlag",photoCloud.getCoverFlag());
        // The position is kept in the arguments so it survives the fragment being recreated.
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fileId = getArguments().getString("fileId");
            position=getArguments().getInt("position");
            photoCreaterId=getArguments().getString("photoCreaterId");
            coverFlag=getArguments().getString("coverFlag");
        }

        // The same stub image is shown while loading, for an empty URI and after a failure;
        // results are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.icon_stub_square)// 在ImageView加载过程中显示图片
                .showImageForEmptyUri(R.mipmap.icon_stub_square)// image连接地址为空时
                .showImageOnFail(R.mipmap.icon_stub_square) // image加载失败
                .cacheInMemory()// 内存缓存
                .cacheOnDisc()// 磁盘缓存
                .build(); // 创建配置过得DisplayImageOption对象
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_big_image_photo_cloud,container,false);
        initToolbar("云相册");

        //获取家庭编号
        familyId=getActivity().getIntent().getStringExtra("familyId");
        // Defaults to false when the extra is missing, which puts the user on the non-creator path
        // below.
        isCreater=getActivity().getIntent().getBooleanExtra("isCreater",false);
        shotTime=getActivity().getIntent().getStringExtra("shotTime");

        llCoverSet=ViewUtil.$(view,R.id.ll_cover_set);
        tvCoverSet=ViewUtil.$(view,R.id.tv_cover_set);
        tvRemove=ViewUtil.$(view,R.id.tv_remove);

        // hMap is filled once per view creation; dialogdo later adds the current coverFlag before
        // the delete request is sent.
        hMap.put("familyId",familyId);
        hMap.put("fileId",fileId);

        llCoverSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // coverFlag "0" means the photo is not the cover, so a tap sets it as the cover;
                // any other value clears it.
                if("0".equals(coverFlag))
                    //设置为封面
                    doAsyncCommnad(PhotoCloudService.class,"PHOTO_CLOUD_COVER_SET",hMap);
                else
                    //取消封面
                    doAsyncCommnad(PhotoCloudService.class,"PHOTO_CLOUD_COVER_REMOVE",hMap);
            }
        });

        //删除按钮点击
        tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除弹出框
                DeleteDialog deleteDialog=new DeleteDialog(getActivity());
                deleteDialog.setDialogCallback(PhotoCloudDetailFragment.this);
                // The confirmation text warns about losing the family cover whenever coverFlag is
                // not "0".
                if("0".equals(coverFlag))
                    deleteDialog.setTitle("  确认删除？");
                else
                    deleteDialog.setTitle("  此照片为家庭封面，删除后家庭封面将显示系统默认封面，确认删除？");
                deleteDialog.show();
            }
        });

        // The family creator sees both the cover and delete controls. Other users never see the
        // cover control and see delete only when their user id equals the photo's uploader id;
        // photoCreaterId must be non-null for that comparison.
        if(isCreater){
            //家庭创建者
            //封面显示
            if(llCoverSet.getVisibility()==View.GONE)llCoverSet.setVisibility(View.VISIBLE);
            //删除按钮显示
            if(tvRemove.getVisibility() == View.GONE) tvRemove.setVisibility(View.VISIBLE);
            //封面文本设置
            if("0".equals(coverFlag))tvCoverSet.setText("设置为家庭封面");
            else tvCoverSet.setText("取消家庭封面");
        }else {
            //非创建者
            if(llCoverSet.getVisibility()==View.VISIBLE)llCoverSet.setVisibility(View.GONE);
            //非家庭创建者权限确认--上传者可操作
            if(photoCreaterId.equals(UserManager.getUserId(getActivity()))){
                //删除按钮显示
                if(tvRemove.getVisibility() == View.GONE) tvRemove.setVisibility(View.VISIBLE);
            }else {
                //删除按钮隐藏
                if(tvRemove.getVisibility() == View.VISIBLE) tvRemove.setVisibility(View.GONE);
            }
        }


        imageview=(PhotoView) view.findViewById(R.id.image);


        // The full-size URL is built by formatting fileId into NetRequest.imageUrl, and
        // animateFirstListener runs when loading completes.
        imageLoader.displayImage(String.format(NetRequest.imageUrl,fileId), imageview,options,animateFirstListener);

        return view;
    }

    /**
     * Both cover replies toast the "m" entry whether they succeed or fail, and only a success
     * changes coverFlag and the button text. A successful delete passes the activity's static
     * currentPositionPC, not this fragment's position field, to ref.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        //家庭封面设置
        if("PHOTO_CLOUD_COVER_SET".equals(commandId))
        {
            if((boolean)rtnExtra.get("s")) {
                coverFlag="1";
                tvCoverSet.setText("取消家庭封面");
                backRefresh=true;
            }
            showToast(rtnExtra.get("m").toString());
        }
        //家庭封面取消设置
        else if("PHOTO_CLOUD_COVER_REMOVE".equals(commandId))
        {
            if((boolean)rtnExtra.get("s")){
                coverFlag="0";
                tvCoverSet.setText("设置为家庭封面");
                backRefresh=true;
            }
            showToast(rtnExtra.get("m").toString());
        }
        //家庭照片相册照片删除
        else if("PHOTO_CLOUD_DELETE".equals(commandId))
        {
            //删除成功的情况下
            if((boolean)rtnExtra.get("s")) {
                //刷新父容器list
                ref.ref4Del(PhotoCloudDetailActivity.currentPositionPC);
            }
        }
    }


    /**
     * Runs once the delete dialog is confirmed, since this fragment registers itself as the dialog
     * callback; it sends the cover flag along so the delete request states whether the photo is
     * the family cover.
     */
    @Override
    public void dialogdo() {
        //删除参数
        hMap.put("coverFlag",coverFlag);
        //执行删除
        doAsyncCommnad(PhotoCloudService.class,"PHOTO_CLOUD_DELETE",hMap);
    }

    private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {
        }

    }

    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            float xPercentage = x * 1.0f;
            float yPercentage = y * 1.0f;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity reference is taken when the fragment becomes visible and dropped in onStop,
        // so ref is null whenever the fragment is stopped.
        ref= (Refresh) getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        ref=null;
    }
}
