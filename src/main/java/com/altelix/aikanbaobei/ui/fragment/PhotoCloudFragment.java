/*
 * Shows a family's cloud photos as a scrolling list of shot-time groups, each with its own photo
 * grid, and pages more data in from PhotoCloudService. onResume resets all paging state and asks
 * for page 1; onRefresh and onLoadMore fetch the next page, and a group's "more" link fetches
 * further photos for that group only. onExcutedCommand receives both kinds of reply, appends them
 * to the shared list and pageNumMap, and redraws the adapter. Header labels for year and month are
 * worked out from the order of groups already in the list.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.PhotoCloud;
import com.altelix.aikanbaobei.models.response.PhotoCloudList;
import com.altelix.aikanbaobei.models.response.PhotoCloudListResponse;
import com.altelix.aikanbaobei.models.response.PhotoCloudMoreResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.PhotoCloudService;
import com.altelix.aikanbaobei.ui.activity.PhotoCloudAddActivity;
import com.altelix.aikanbaobei.ui.activity.PhotoCloudDetailActivity;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.SquareImage;
import com.altelix.aikanbaobei.views.widgets.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhotoCloudFragment extends BaseFragment implements
		XListView.IXListViewListener {
	/**
	 * Pull list whose refresh and load-more gestures call back into this fragment through
	 * IXListViewListener.
	 */
	XListView listView;
	CommonAdapter<PhotoCloudList> adapter;
	/**
	 * Next top-level page to ask for; it starts at 1 and only rises when a reply carries at least
	 * one group.
	 */
	int pageNo = 1;
	String familyId = "";
	boolean isCreater;
	/**
	 * Value taken from the last list reply and sent back with every later list and per-group
	 * request.
	 */
	String cbdate = "";
	private static final String PHOTO_CLOUD_REMOTE_LIST = "PHOTO_CLOUD_REMOTE_LIST";
	private static final String PHOTO_CLOUD_REMOTE_MORE = "PHOTO_CLOUD_REMOTE_MORE";

	List<PhotoCloudList> list = new ArrayList<PhotoCloudList>();
	/**
	 * Next page number for each group's "more" request, keyed by shot time; a key is added as 2 on
	 * the first tap.
	 */
	Map<String, Integer> pageNumMap = new HashMap<String, Integer>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
		// A list reply: a non-empty page is appended and pageNo moves on, so an empty page leaves
		// pageNo unchanged for the next try.
		if (PHOTO_CLOUD_REMOTE_LIST.equals(commandId)) {
			if ((Boolean) rtnExtra.get("s")) {
				PhotoCloudListResponse photoCloudListResponse = (PhotoCloudListResponse) rtnExtra
						.get("photoCloudListResponse");
				if (photoCloudListResponse != null
						&& photoCloudListResponse.getS()) {
					cbdate = photoCloudListResponse.getCbdate();

					List<PhotoCloudList> mList = photoCloudListResponse
							.getPhotoCloudList();
					if (mList != null && mList.size() > 0) {
						pageNo++;
						list.addAll(mList);
					}
					adapter.notifyDataSetChanged();
					cbdate = photoCloudListResponse.getCbdate();
				}
			}
			// Runs whether or not the request succeeded, so the pull indicators always stop.
			onLoad();
		} else if (PHOTO_CLOUD_REMOTE_MORE.equals(commandId)) {
			if ((Boolean) rtnExtra.get("s")) {
				PhotoCloudMoreResponse photoCloudMoreResponse = (PhotoCloudMoreResponse) rtnExtra
						.get("photoCloudMoreResponse");
				if (photoCloudMoreResponse != null
						&& photoCloudMoreResponse.getS()) {
					PhotoCloudList mList = photoCloudMoreResponse
							.getPhotoCloudList();
					// A reply whose group key onResume has since dropped belongs to the list
					// that was cleared, and is passed over.
					if (mList != null && pageNumMap.containsKey(rtnExtra.get("shottme").toString())) {
						// Finds the group whose shot time matches the key in the reply, appends
						// the new photos and takes its flag, which decides whether that group's
						// "more" link stays visible.
						String shottme = rtnExtra.get("shottme").toString();
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).getShotTime().equals(shottme)) {
								list.get(i).getPhotoCloudList()
										.addAll(mList.getPhotoCloudList());
								list.get(i).setZ(mList.getZ());
								break;
							}
						}
						// The key was put in the click handler before the request, so the first
						// extra load asks for page 2 and the next one for page 3.
						pageNumMap.put(shottme, pageNumMap.get(shottme) + 1);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photo_cloud, container,
				false);

		initToolbar("云相册");
		setMenu();

		familyId = getActivity().getIntent().getStringExtra("familyId");
		isCreater = getActivity().getIntent().getBooleanExtra("isCreater",
				false);
		listView = ViewUtil.$(view, R.id.list_main);
		adapter = new CommonAdapter<PhotoCloudList>(getActivity(), list,
				R.layout.item_list_photo_cloud) {
			@Override
			public void convert(final AdapterViewHolder holder,
					PhotoCloudList item) {
				final String shotTime = item.getShotTime();
				// The shot time is read as yyyyMMdd digits; text that is not a number makes
				// Integer.valueOf throw.
				int date = Integer.valueOf(shotTime);
				// 2 shows both year and month headers, 1 shows only the month, and 0 hides both,
				// so each header appears once per run of groups.
				int state = getVisibile(shotTime);
				TextView tvYear = holder.getView(R.id.tv_year);
				if (state == 2) {
					if (tvYear.getVisibility() == View.GONE) {
						tvYear.setVisibility(View.VISIBLE);
					}
					tvYear.setText(getYear(date));
				} else {
					if (tvYear.getVisibility() == View.VISIBLE) {
						tvYear.setVisibility(View.GONE);
					}
				}
				TextView tvMonth = holder.getView(R.id.tv_month);
				if (state == 2 || state == 1) {
					if (tvMonth.getVisibility() == View.GONE) {
						tvMonth.setVisibility(View.VISIBLE);
					}
					tvMonth.setText(getMonth(date));
				} else {
					if (tvMonth.getVisibility() == View.VISIBLE) {
						tvMonth.setVisibility(View.GONE);
					}
				}
				TextView tvDay = holder.getView(R.id.tv_day);
				tvDay.setText(getDay(date));
				GridView gridView = holder.getView(R.id.gridview);
				// A new inner adapter is built on every bind, wrapping this group's own photo
				// list.
				CommonAdapter<PhotoCloud> photoAdapter = new CommonAdapter<PhotoCloud>(
						getActivity(), item.getPhotoCloudList(),
						R.layout.item_grid_photo_cloud) {
					@Override
					public void convert(AdapterViewHolder holder,
							PhotoCloud item) {
						SquareImage siImage = holder
								.getView(R.id.ni_photo_single);
						siImage.setImageUrl(String.format(
								NetRequest.smallImageUrl, item.getFileId()));
					}
				};
				gridView.setAdapter(photoAdapter);
				final List<PhotoCloud> phList = item.getPhotoCloudList();
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent i = new Intent(getActivity(),
								PhotoCloudDetailActivity.class);
						i.putExtra("isCreater", isCreater);
						i.putExtra("shotTime", shotTime);
						i.putExtra("position", position);
						// The whole group list goes to the detail screen with the tapped position,
						// so it can page through the group.
						i.putExtra("phList", (Serializable) phList);
						i.putExtra("familyId", familyId);
						startActivity(i);
					}
				});
				TextView tvMore = holder.getView(R.id.tv_more);
				tvMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("shottme", shotTime);
						map.put("familyId", familyId);
						// The first tap for a group asks for page 2, since its first page came
						// with the list reply.
						if (!pageNumMap.containsKey(shotTime)) {
							pageNumMap.put(shotTime, 2);
						}
						map.put("pageNo", pageNumMap.get(shotTime));
						map.put("isCreater", isCreater);
						map.put("cbdate", cbdate);
						doAsyncCommnad(PhotoCloudService.class,
								PHOTO_CLOUD_REMOTE_MORE, map);
					}
				});
				if (item.getZ()) {
					if (tvMore.getVisibility() == View.GONE) {
						tvMore.setVisibility(View.VISIBLE);
					}
				} else {
					if (tvMore.getVisibility() == View.VISIBLE) {
						tvMore.setVisibility(View.GONE);
					}
				}
			}
		};
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		return view;
	}

	@Override
	public void onResume() {
		// Every resume drops the loaded groups and paging state and loads from page 1, so new
		// uploads show up after coming back from another screen.
		list.clear();
		adapter.notifyDataSetChanged();
		pageNo = 1;
		cbdate = "";
		pageNumMap = new HashMap<String, Integer>();
		getPhotoCloudListRemote();
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add_wonderful_moment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.id.main_toolbar_add == item.getItemId()) {
			Intent intent = new Intent(getActivity(),
					PhotoCloudAddActivity.class);
			intent.putExtra("familyId", familyId);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	private void getPhotoCloudListRemote() {
		HashMap<String, Object> map = new HashMap<>();
		map.put("familyId", familyId);
		map.put("pageNo", pageNo);
		map.put("isCreater", isCreater);
		map.put("cbdate", cbdate);
		doAsyncCommnad(PhotoCloudService.class, PHOTO_CLOUD_REMOTE_LIST, map);
	}

	/**
	 * Refresh does not clear the list; it asks for the next pageNo just like load-more.
	 */
	@Override
	public void onRefresh() {
		getPhotoCloudListRemote();
	}

	@Override
	public void onLoadMore() {
		getPhotoCloudListRemote();
	}

	/**
	 * Stops both pull indicators and stamps the header with the current time.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		String time = sdf.format(now);
		listView.setRefreshTime(time);
	}

	/**
	 * Splits the yyyyMMdd integer; for example, 12345678 gives 1234年, 56月 and 78日.
	 */
	private String getYear(int date) {
		return date / 10000 + "年";
	}

	private String getMonth(int date) {
		return (date / 100) % 100 + "月";
	}

	private String getDay(int date) {
		return date % 100 + "日";
	}

	/**
	 * Scans the list in order. Only the first group of a year returns 2; otherwise the first group
	 * whose 6-digit month prefix matches decides. If it is this group the result is 1, and if not
	 * the result is 0. For groups 11112233, 11112211 and 11110099, these return 2, 0 and 1.
	 */
	private int getVisibile(String date) {
		String year = date.substring(0, 4);
		String month = date.substring(0, 6);
		boolean next = true;
		int visible = 0;
		for (int i = 0; i < list.size(); i++) {
			String di = list.get(i).getShotTime();
			if (di.startsWith(year)) {
				if (next) {
					if (di.equals(date)) {
						return 2;
					}
					next = false;
				}
				if (di.startsWith(month)) {
					if (di.equals(date)) {
						return 1;
					}
					return visible;
				}
			}
		}
		return visible;
	}
}
