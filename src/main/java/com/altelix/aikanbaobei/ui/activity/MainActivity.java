/*
 * Hosts the app's bottom tab bar. onCreate registers with the WeChat SDK, starts the push service,
 * parses the menu XML into groups of items, builds one tab per item of the first group, and opens
 * the tab whose index came in the intent's "tar" bundle. Each tab stores its icon names, title,
 * cache key and fragment class name as view tags. menuChange reads these tags to highlight the tab
 * and to show a cached fragment or create one by reflection, using the fragmentMap and
 * fragmentManager inherited from the base activity. Back presses go to the registered fragment
 * first, then to the back stack, and exit only on a second press within two seconds.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.BackHandledFragment;
import com.altelix.aikanbaobei.ui.fragment.BaiduMapFragment;
import com.altelix.aikanbaobei.util.BaiduPushUtils;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.dialog.PromptDialog;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseFragmentActivity implements
		BaiduMapFragment.OnFragmentInteractionListener, BackHandledFragment.BackHandledInterface {


	private static final String APP_ID_WX = "YOUR_WX_APP_ID";

	/**
	 * Static handle set in reqToWx on each onCreate.
	 */
	public static IWXAPI api;

	/**
	 * Fragment for the tab last selected; onActivityResult forwards results to it.
	 */
	Fragment f;

	LinearLayout main_menu;

	RefreshTitle title;
	
	public WebView webview;

    /**
     * Fragment that gets the first chance to consume Back, set through setSelectedFragment.
     */
    private BackHandledFragment mBackHandedFragment;
	
	/**
	 * Time of the last Back press that showed the exit prompt; starting at 0 means the first press
	 * always prompts.
	 */
	private long exitTime = 0;

	private void reqToWx() {
		api = WXAPIFactory.createWXAPI(this, APP_ID_WX, true);
		api.registerApp(APP_ID_WX);
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		reqToWx();
		// 以apikey的方式登录（登录类型 0），一般放在主Activity的onCreate中。
		PushManager.startWork(getApplicationContext(),
				0,
				BaiduPushUtils.getMetaValue(this, "api_key"));

		List<HashMap<String,Object>> menuList = null;
		HashMap<String,Object> menuMap = null;
		HashMap<String,String> item = null;
		main_menu = ViewUtil.$(this, R.id.main_menu);

		// 解析主菜单XML文件
		XmlResourceParser xrp = getResources().getXml(R.xml.menu);
		// A menus tag starts the list. Each menu tag becomes a map with its first two attributes,
		// read by position as role and rolecode, plus an empty item list. Each item collects child
		// text for spec, title, icon, picon and intent. End tags attach an item to its menu and a
		// menu to the list.
		try {
			int event = xrp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String tagname = xrp.getName();
				switch (event) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					if ("menus".equals(tagname)) {
						menuList = new ArrayList<HashMap<String, Object>>();
					} else if ("menu".equals(tagname)) {
						menuMap = new HashMap<String, Object>();
						menuMap.put("role", xrp.getAttributeValue(0));
						menuMap.put("rolecode", xrp.getAttributeValue(1));
						menuMap.put("item", new ArrayList<HashMap<String,String>>());
					} else if ("item".equals(tagname)) {
						item = new HashMap<String, String>();
					} else if ("spec".equals(tagname)) {
						// nextText returns the element's text and leaves the parser on its end
						// tag, which the next() at the bottom of the loop then passes.
						item.put("spec", xrp.nextText());
					} else if ("title".equals(tagname)) {
						item.put("title", xrp.nextText());
					} else if ("icon".equals(tagname)) {
						item.put("icon", xrp.nextText());
					} else if ("picon".equals(tagname)) {
						item.put("picon", xrp.nextText());
					} else if ("intent".equals(tagname)) {
						item.put("intent", xrp.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					String name = tagname;
					if (name.equals("item")) {
						((ArrayList<HashMap<String, String>>) menuMap.get("item")).add(item);
						item = null;
					}
					if (name.equals("menu")) {
						menuList.add(menuMap);
						menuMap = null;
					}
					break;
				}
				event = xrp.next();
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		// 取第一组菜单并显示
		ArrayList<HashMap<String, String>> disMenuMap = (ArrayList<HashMap<String, String>>) menuList
				.get(0).get("item");
		int j = disMenuMap.size();// 菜单栏个数

		for (int i = 0; i < j; i++)// 添加菜单栏
		{
			String iconStr = disMenuMap.get(i).get("icon");
			String title = disMenuMap.get(i).get("title");
			String spec = disMenuMap.get(i).get("spec");
			String intent = disMenuMap.get(i).get("intent");
			String picon = disMenuMap.get(i).get("picon");

			// Inflating against main_menu without attaching gives LinearLayout params, which the
			// weight cast needs; a weight of 1 on every tab splits the width equally.
			View tab = LayoutInflater.from(this).inflate(R.layout.tab_item_view, main_menu, false);//创建 items(实质上，就是一个Linearlayout)
			((LinearLayout.LayoutParams) tab.getLayoutParams()).weight=1F;
			TextView titleText = ViewUtil.$(tab, R.id.textview);// 找到名字
			titleText.setText(title);// 设置名字
			ImageView iv = ViewUtil.$(tab, R.id.imageview);// 找到图片
			// With a null type and package, getIdentifier needs a full "package:type/name" string,
			// so iconStr must include its resource type.
			iv.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(getPackageName() + ":" + iconStr, null, null)));
			main_menu.addView(tab);
			// 菜单标识，作为fragment缓存的键
			tab.setTag(R.id.menu_fragment_id, spec);

			// Fully qualified class name that menuChange instantiates by reflection when nothing
			// is cached under spec.
			tab.setTag(R.id.menu_fragment_class, intent);
			tab.setTag(R.id.menu_fragment_icon, iconStr);
			tab.setTag(R.id.menu_fragment_picon, picon);
			tab.setTag(R.id.menu_fragment_title, title);// 名字
			tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					menuChange(v);
					System.out.println("看看点击哪个了" + v);
				}
			});
		}

		// Without a "tar" bundle, the first tab opens and no prompt is shown.
		int index = 0;
		boolean pushFlag = false;
		final Bundle tarBundle = this.getIntent().getBundleExtra("tar");
		if(tarBundle != null){
			index = tarBundle.getInt("index", 0);
			pushFlag = tarBundle.getBoolean("pushFlag", false);
		}
		if(pushFlag){
			PromptDialog promptDialog = new PromptDialog(this);
			promptDialog.setDialogCallback(new PromptDialog.Dialogcallback()
			{
				@Override
				public void dialogdo()
				{
				}
			});
			promptDialog.setTitle(tarBundle.getString("msg"));
			promptDialog.show();
		}
		// The index is a child position in main_menu, so it must be less than the number of items
		// in the first menu group.
		menuChange(main_menu.getChildAt(index));
	}

	/**
	 * Resets every tab, then hides or removes the current fragments and highlights the chosen tab
	 * with its pressed icon and colour. It then shows the fragment cached under the tab's spec, or
	 * instantiates the tab's class and adds it to main_content. The two named fragments are never
	 * cached and hideFragments removes them on every switch, so they are rebuilt each time. Only a
	 * cached fragment gets onRefreshTitlte, after the commit, so it must implement RefreshTitle.
	 */
	public void menuChange(View view) {
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		ImageView iv = ViewUtil.$(view, R.id.imageview);
		iv.setImageDrawable(getResources().getDrawable(
				getResources().getIdentifier(getPackageName() + ":" + view.getTag(R.id.menu_fragment_picon).toString(), null, null)));
		TextView textView = ViewUtil.$(view, R.id.textview);
		textView.setTextColor(getResources().getColor(R.color.main_menu_press));
		f = fragmentMap.get(view.getTag(R.id.menu_fragment_id).toString());

		boolean change = false;
		if (f != null) {
			List<Fragment> fragments = fragmentManager.getFragments();
			for (Fragment fragment : fragments) {
				if (f == fragment) {
					transaction.show(fragment);
					break;
				}
			}
			// Set only on the cached path: a newly added fragment gets no title refresh here.
			change = true;
		} else {
			String fragmentStr = view.getTag(R.id.menu_fragment_class).toString();
			try {
				Class<?> forName = Class.forName(fragmentStr);// 拿到Fragment的class，获得名字
				// newInstance needs a public no-argument constructor; a failure is only logged,
				// leaving f null.
				f = (Fragment) forName.newInstance();// 通过关键字‘反射’（因为多态）获得实例
				transaction.add(R.id.main_content, f);
				if (!"com.altelix.aikanbaobei.ui.fragment.MyYuanFragment".equals(fragmentStr) 
						&& !"com.altelix.aikanbaobei.ui.fragment.FamilyFragment".equals(fragmentStr)) {
					fragmentMap.put(view.getTag(R.id.menu_fragment_id).toString(), f);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		transaction.commit();
		if (change) {
			title = (RefreshTitle) f;
			title.onRefreshTitlte();
		}
	}

	/**
	 * Restores each tab's normal icon, title and colour from its tags, so that only one tab looks
	 * selected after menuChange.
	 */
	private void clearSelection() {

		int j = main_menu.getChildCount();
		for (int i = 0; i < j; i++)// 重置菜单栏
		{
			ImageView iv = ViewUtil
					.$(main_menu.getChildAt(i), R.id.imageview);

			TextView tv = ViewUtil.$(main_menu.getChildAt(i), R.id.textview);
			
			iv.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(getPackageName() 
					+ ":" + main_menu.getChildAt(i).getTag(R.id.menu_fragment_icon).toString(), null, null)));
			
			tv.setText(main_menu.getChildAt(i).getTag(R.id.menu_fragment_title).toString());
			
			tv.setTextColor(getResources().getColor(
					R.color.main_menu_normal));
		}
	}

	/**
	 * getFragments can return null or a list with null slots, and both are skipped. Matching is by
	 * simple class name, the same two classes that menuChange leaves out of the cache.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		List<Fragment> fragments = fragmentManager.getFragments();
		if(fragments != null){
			for(Fragment fragment : fragments){
				if(fragment != null){
					if("MyYuanFragment".equals(fragment.getClass().getSimpleName()) 
							|| "FamilyFragment".equals(fragment.getClass().getSimpleName())){
						transaction.remove(fragment);
					} else {

						transaction.hide(fragment);

					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sends the result to the current tab's fragment before the framework's own dispatch.
		f.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFragmentInteraction(double longitude, double latitude, String address) {

	}
	
	/**
	 * A registered fragment that returns true consumes Back. Otherwise a non-empty back stack is
	 * popped; with an empty stack, a press at 0 ms shows the prompt and a press at 1500 ms exits,
	 * since 1500 is not more than 2000.
	 */
	@Override
	public void onBackPressed() {
		Log.e("MainActivity", "onBackPressed");
		if (mBackHandedFragment == null
                || !mBackHandedFragment.onBackPressed()) {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                	//若两次点击时间间隔大于2秒，则不退出
        			if(System.currentTimeMillis() - exitTime > 2000){
        				//提示用户退出提示
        				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
        				exitTime = System.currentTimeMillis();
        			}else{
        				super.onBackPressed();
        			}
                } else {
                    getSupportFragmentManager().popBackStack();
                }

            }
	}
	

	@Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }

	public interface RefreshTitle {
		public void onRefreshTitlte();
	}


    /**
     * The position is a child index of main_menu, in the same order as the items in the first menu
     * group.
     */
    public void changeTab(int position) {
        menuChange(main_menu.getChildAt(position));
    }
}
