/*
 * Fills shop-report rows from DataFlowingWater records using data_report_shop_list_item. getView
 * reuses a tagged row or inflates one and stores its six text views in a ViewHolder tag. It then
 * writes the order number, paid amount and receivable amount with labels, and the order type,
 * settlement method and date without labels. The caller's list is read directly.
 */
package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.DataFlowingWater;

import java.util.List;

public class DataReportShopAdapter extends BaseAdapter {
	public List<DataFlowingWater> list;
	private DataFlowingWater datawater;
	/**
	 * 上下文
	 */
	Context context;
	/**
	 * 视图容器
	 */
	private LayoutInflater inflater;

	public DataReportShopAdapter(Context context,
			List<DataFlowingWater> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		// An empty or null list gives zero rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only tagged views are reused, since the tag carries the cached text views.
		if (null == convertView || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.data_report_shop_list_item,
					null);
			holder = new ViewHolder();
			holder.tv_ddh = (TextView) convertView.findViewById(R.id.tv_drshopli_ddh);
			holder.tv_ddlx = (TextView) convertView.findViewById(R.id.tv_drshopli_ddlx);
			holder.tv_jsfs = (TextView) convertView.findViewById(R.id.tv_drshopli_jsfs);
			holder.tv_rq = (TextView) convertView.findViewById(R.id.tv_drshopli_rq);
			holder.tv_ss = (TextView) convertView.findViewById(R.id.tv_drshopli_ss);
			holder.tv_ys = (TextView) convertView.findViewById(R.id.tv_drshopli_ys);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		datawater = list.get(position);
		holder.tv_ddh.setText(context.getResources().getString(R.string.dingdh2)+datawater.getMorderNumber());
		// Order type, settlement method and date carry no label. Adding an empty string converts
		// each value to a String for setText.
		holder.tv_ddlx.setText(datawater.getMorderType()+"");
		holder.tv_jsfs.setText(datawater.getMsettlementMethod()+"");   //结算方式：
		holder.tv_rq.setText(datawater.getMdate()+"");
		holder.tv_ss.setText(context.getResources().getString(R.string.shis2)+datawater.getMpaid());
		holder.tv_ys.setText(context.getResources().getString(R.string.yings2)+datawater.getMaccountsReceivable());
		return convertView;
	}

	class ViewHolder {
		TextView tv_ddh;
		TextView tv_ddlx;
		TextView tv_jsfs;
		TextView tv_rq;
		TextView tv_ss;
		TextView tv_ys;

	}
}
