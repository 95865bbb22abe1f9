/*
 * Renders recharge entries from a list of DataFlowingWater records into rows of
 * data_report_recharge_list_item. getView sets the date, then the labelled order number, member
 * name, shop, amount and description. A ViewHolder saved as the view tag holds the six text views
 * so scrolling rebinds without searching the layout again. Reads go through the caller's list
 * reference.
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

public class DataReportRechargeAdapter extends BaseAdapter {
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

	public DataReportRechargeAdapter(Context context,
			List<DataFlowingWater> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are stable only while the list order stays
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and tagged once. Later calls with that view cast the tag back to
		// the holder.
		if (null == convertView || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.data_report_recharge_list_item,
					null);
			holder = new ViewHolder();
			holder.tv_rq = (TextView) convertView.findViewById(R.id.tv_drrechargeli_rq);
			holder.tv_ddh = (TextView) convertView.findViewById(R.id.tv_drrechargeli_ddh);
			holder.tv_hyxm = (TextView) convertView.findViewById(R.id.tv_drrechargeli_hyxm);
			holder.tv_ssdp = (TextView) convertView.findViewById(R.id.tv_drrechargeli_ssdp);
			holder.tv_je = (TextView) convertView.findViewById(R.id.tv_drrechargeli_je);
			holder.tv_ms = (TextView) convertView.findViewById(R.id.tv_drrechargeli_ms);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rebinding every field clears any text left by the record this recycled row showed
		// before.
		datawater = list.get(position);
		holder.tv_rq.setText(""+datawater.getMdate());
		holder.tv_ddh.setText(context.getResources().getString(R.string.dingdh2)+datawater.getMorderNumber());   //订单号：
		holder.tv_hyxm.setText(context.getResources().getString(R.string.huiyxm2)+datawater.getMmemberName());//会员姓名：
		holder.tv_ssdp.setText(context.getResources().getString(R.string.shuosdp2)+datawater.getMshopname());//所属店铺：
		// The amount is concatenated as returned by getmAmountMoney, with no number formatting
		// applied here.
		holder.tv_je.setText(context.getResources().getString(R.string.jinge2)+datawater.getmAmountMoney());//金额：
		holder.tv_ms.setText(context.getResources().getString(R.string.miaos2)+datawater.getMdescription());//描述
		return convertView;
	}

	class ViewHolder {
		TextView tv_rq;
		TextView tv_ddh;
		TextView tv_hyxm;
		TextView tv_ssdp;
		TextView tv_je;
		TextView tv_ms;
	}
}
