/*
 * Turns a caller-supplied list of DataFlowingWater records into list rows. getView inflates
 * data_report_chargingtime_list_item and fills eight text views, most of them with a
 * string-resource label followed by one record field. A ViewHolder stored as the row's tag keeps
 * the looked-up text views, so a recycled row skips findViewById. The list is held by reference,
 * not copied, so rows show whatever that list holds when the view asks for them.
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

public class DataReportChargingtimeAdapter extends BaseAdapter {
	/**
	 * Public and kept exactly as passed. A null list is tolerated only because getCount then
	 * reports zero rows, so the list view never asks for a position.
	 */
	public List<DataFlowingWater> list;
	/**
	 * Scratch slot shared by all getView calls. It holds the current row's record only while that
	 * row is being bound.
	 */
	private DataFlowingWater datawater;
	/**
	 * 上下文
	 */
	Context context;
	/**
	 * 视图容器
	 */
	private LayoutInflater inflater;

	public DataReportChargingtimeAdapter(Context context,
			List<DataFlowingWater> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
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
		// A view without a tag was not built by this adapter's holder path, so it is inflated
		// afresh instead of cast. A tagged view is reused together with its holder.
		if (null == convertView || convertView.getTag() == null) {
			convertView = inflater.inflate(
					R.layout.data_report_chargingtime_list_item, null);
			holder = new ViewHolder();
			holder.tv_czy = (TextView) convertView
					.findViewById(R.id.tv_drchargingtimeli_czy);
			holder.tv_ddh = (TextView) convertView
					.findViewById(R.id.tv_drchargingtimeli_ddh);
			holder.tv_hy = (TextView) convertView
					.findViewById(R.id.tv_drchargingtimeli_hy);
			holder.tv_jsfs = (TextView) convertView
					.findViewById(R.id.tv_drchargingtimeli_jsfs);
			holder.tv_rq = (TextView) convertView
					.findViewById(R.id.tv_drchargingtimeli_rq);
			holder.tv_ss = (TextView) convertView
					.findViewById(R.id.tv_drchargingtimeli_ss);
			holder.tv_ssdp = (TextView) convertView
					.findViewById(R.id.tv_drchargingtimeli_ssdp);
			holder.tv_ys = (TextView) convertView
					.findViewById(R.id.tv_drchargingtimeli_ys);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Labels are read from resources on every bind, so they follow the current locale. If a
		// getter returns null, string concatenation shows the label followed by the text "null".
		datawater = list.get(position);
		holder.tv_czy.setText(context.getResources().getString(
				R.string.chaozy2) + datawater.getMoperator());
		holder.tv_ddh.setText(context.getResources().getString(R.string.dingdh2)
				+ datawater.getMorderNumber());
		holder.tv_hy.setText(context.getResources().getString(R.string.huiy2)
				+ datawater.getMmemberName());
		holder.tv_jsfs.setText(context.getResources().getString(R.string.jiesfs2)
				+ datawater.getMsettlementMethod());
		holder.tv_rq.setText("" + datawater.getMdate());
		holder.tv_ss.setText(context.getResources().getString(R.string.shis2)
				+ datawater.getMpaid());
		holder.tv_ssdp.setText(context.getResources().getString(R.string.shuosdp2)
				+ datawater.getMshopname());
		holder.tv_ys.setText(context.getResources().getString(R.string.yings2)
				+ datawater.getMaccountsReceivable());
		return convertView;
	}

	class ViewHolder {
		TextView tv_czy;
		TextView tv_ddh;
		TextView tv_hy;
		TextView tv_jsfs;
		TextView tv_rq;
		TextView tv_ss;
		TextView tv_ssdp;
		TextView tv_ys;
	}
}
