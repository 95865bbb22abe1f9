/*
 * Shows a full-screen list of report entries below an anchor view and opens the report screen that
 * matches the tapped entry. showWindow builds the popup once, on its first call, and later calls
 * only re-show it. A tap on an entry goes through the shared item listener, which reads the
 * entry's mid to pick the target activity, starts it and finishes the hosting activity.
 */
package com.dalritec.hookwinmerchant.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.activity.DataReportAchievementActivity;
import com.dalritec.hookwinmerchant.activity.DataReportChargingtimeActivity;
import com.dalritec.hookwinmerchant.activity.DataReportCollectmoneyActivity;
import com.dalritec.hookwinmerchant.activity.DataReportIntegralActivity;
import com.dalritec.hookwinmerchant.activity.DataReportReceivingActivity;
import com.dalritec.hookwinmerchant.activity.DataReportRechargeActivity;
import com.dalritec.hookwinmerchant.activity.DataReportSaleActivity;
import com.dalritec.hookwinmerchant.activity.DataReportSalesreportActivity;
import com.dalritec.hookwinmerchant.activity.DataReportShopActivity;
import com.dalritec.hookwinmerchant.adapter.PopupWindowDataReportAdapter;
import com.dalritec.hookwinmerchant.model.DataWater;

import java.util.List;

/**
 * 统计中心切换报表弹框
 * 
 */
public class DataReportChangePopupWindow {
	/**
	 * The hosting activity: it inflates the layout, starts the chosen report screen and is
	 * finished after a switch.
	 */
	Activity context;

	PopupWindow popupWindow;

	/**
	 * Entries shown in the list; list positions index straight into it, so it must stay in step
	 * with the adapter.
	 */
	List<DataWater> list_popupWindow;
	
	Intent intent;

	public DataReportChangePopupWindow(Activity context,
			List<DataWater> list_popupWindow) {
		super();
		this.context = context;
		this.list_popupWindow = list_popupWindow;
	}

	public void showWindow(View parent) {
		final PopupWindowDataReportAdapter adapter_popupWindow = new PopupWindowDataReportAdapter(
				context, list_popupWindow);
		// Later calls reuse the window and list binding built on the first call.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(
					R.layout.poupwindow_data_report_list, null);
			// The overlay view closes the popup when tapped, giving a tap-to-close area next to
			// the list.
			View over=view.findViewById(R.id.v_pdrl_over);
			ListView lv_popupWindow = (ListView) view
					.findViewById(R.id.lv_pdrl_list);
			lv_popupWindow.setAdapter(adapter_popupWindow);
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			// Sized to the full screen width and height, so the popup covers everything below the
			// anchor.
			popupWindow = new PopupWindow(view, dm.widthPixels,
					dm.heightPixels);

			lv_popupWindow.setOnItemClickListener(listener);
			over.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Together with the two flags above, a background drawable lets touches outside the popup
		// and the back key dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		
		// Computed only for the log line; because the popup is as wide as the screen, a 400-pixel
		// anchor on a 1080-pixel screen gives 200 - 540 = -340.
		int xPos = parent.getWidth() / 2 - popupWindow.getWidth() / 2;
		
		Log.i("coder", "xPos:" + xPos + ";all="
				+ wm.getDefaultDisplay().getWidth() + ";popupWindow="
				+ popupWindow.getWidth());
		
		// Opened just below the anchor, flush with its left edge and 4 pixels lower.
		popupWindow.showAsDropDown(parent, 0, 4);
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// An entry whose isMchange is true opens nothing; the tap only closes the popup.
			if (!list_popupWindow.get(position).isMchange()) {
				intent = new Intent();
				String mid=list_popupWindow.get(position).getMid();
				// The mid string picks the report screen: "0" to "5" and "10" to "12" each map to
				// their own activity.
				if(mid.equals("0")){
					intent.setClass(context, DataReportShopActivity.class);
				}else if(mid.equals("1")){
					intent.setClass(context, DataReportIntegralActivity.class);
				}else if(mid.equals("2")){
					intent.setClass(context, DataReportRechargeActivity.class);
				}else if(mid.equals("3")){
					intent.setClass(context, DataReportChargingtimeActivity.class);
				}else if(mid.equals("4")){
					intent.setClass(context, DataReportCollectmoneyActivity.class);
				}else if(mid.equals("5")){
					intent.setClass(context, DataReportSaleActivity.class);
				}else if(mid.equals("10")){
					intent.setClass(context, DataReportSalesreportActivity.class);
				}else if(mid.equals("11")){
					intent.setClass(context, DataReportReceivingActivity.class);
				}else if(mid.equals("12")){
					intent.setClass(context, DataReportAchievementActivity.class);
				}
				context.startActivity(intent);
				// Finishing the host makes the new report replace the current one instead of
				// stacking on top of it.
				context.finish();
			}
			// Runs for every tap, whichever branch was taken above.
			popupWindow.dismiss();
		}
	};
}
