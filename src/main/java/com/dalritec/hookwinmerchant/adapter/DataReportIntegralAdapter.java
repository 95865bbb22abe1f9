/*
 * Shows points-ledger entries, one DataFlowingWater record per row of
 * data_report_integral_list_item. getView builds or reuses a row, then writes the date, order
 * number, member name, shop, points amount and points type. Every field except the date is
 * prefixed by a localized label. A ViewHolder in the view tag avoids repeated view lookups, and
 * the data comes straight from the list the caller passed in.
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

/**
 * 
 *  积分流水账AdaPter
 *  
 * 
 */
public class DataReportIntegralAdapter extends BaseAdapter {
	/**
	 * Held by reference; changes the caller makes to this list appear in later getView calls.
	 */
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

	public DataReportIntegralAdapter(Context context,
			List<DataFlowingWater> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		// Reports zero rows for a null list, which keeps getView and getItem from being reached
		// with it.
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
		// Reuses only views that carry a tag, because the tag is where the ViewHolder lives.
		// Untagged views are rebuilt.
		if (null == convertView || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.data_report_integral_list_item,
					null);
			holder = new ViewHolder();
			holder.tv_rq = (TextView) convertView.findViewById(R.id.tv_drintegralli_rq);
			holder.tv_ddh = (TextView) convertView.findViewById(R.id.tv_drintegralli_ddh);
			holder.tv_hyxm = (TextView) convertView.findViewById(R.id.tv_drintegralli_hyxm);
			holder.tv_ssdp = (TextView) convertView.findViewById(R.id.tv_drintegralli_ssdp);
			holder.tv_jfe = (TextView) convertView.findViewById(R.id.tv_drintegralli_jfe);
			holder.tv_jflx = (TextView) convertView.findViewById(R.id.tv_drintegralli_jflx);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The record is fetched by the same position the view asked for. Positions run from zero
		// to getCount minus one.
		datawater = list.get(position);
		// Concatenation with an empty string makes the date text non-null even when the getter
		// returns null.
		holder.tv_rq.setText(""+datawater.getMdate());
		holder.tv_ddh.setText(context.getResources().getString(R.string.dingdh2)+datawater.getMorderNumber());   //订单号：
		holder.tv_hyxm.setText(context.getResources().getString(R.string.huiyxm2)+datawater.getMmemberName());//会员姓名：
		holder.tv_ssdp.setText(context.getResources().getString(R.string.shuosdp2)+datawater.getMshopname());//所属店铺：
		holder.tv_jfe.setText(context.getResources().getString(R.string.jife2)+datawater.getMintegralValue());//积分额：
		holder.tv_jflx.setText(context.getResources().getString(R.string.jiflx2)+datawater.getMintegralType());//积分类型：
		
		return convertView;
	}

	class ViewHolder {
		TextView tv_rq;
		TextView tv_ddh;
		TextView tv_hyxm;
		TextView tv_ssdp;
		TextView tv_jfe;
		TextView tv_jflx;

	}

}
