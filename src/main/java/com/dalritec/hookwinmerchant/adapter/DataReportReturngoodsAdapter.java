/*
 * Lists return-goods entries: each DataFlowingWater record becomes a
 * data_report_returngoods_list_item row with nine text views. getView either inflates the row and
 * records its text views in a ViewHolder tag, or reuses a tagged row. It then writes labelled
 * operator, order number, order type, member field, settlement method, paid and receivable amounts
 * and the staff field, plus an unlabelled date. The list is the caller's own reference, read on
 * demand.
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
 * 退货日志 Adapter
 * 
 *  
 */
public class DataReportReturngoodsAdapter extends BaseAdapter {
	/**
	 * Not copied. Whatever list object is passed in is the one getCount and getView read.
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

	public DataReportReturngoodsAdapter(Context context,
			List<DataFlowingWater> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		// Zero for a null list, so no row is requested from it.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions and carry no meaning from the record itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The tag check keeps the cast safe: only views that went through the inflate branch carry
		// a ViewHolder tag.
		if (null == convertView || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.data_report_returngoods_list_item,
					null);
			holder = new ViewHolder();
			holder.tv_czy = (TextView) convertView.findViewById(R.id.tv_drreturngoodsli_czy);
			holder.tv_ddh = (TextView) convertView.findViewById(R.id.tv_drreturngoodsli_ddh);
			holder.tv_ddlx = (TextView) convertView.findViewById(R.id.tv_drreturngoodsli_ddlx);
			holder.tv_hysk = (TextView) convertView.findViewById(R.id.tv_drreturngoodsli_hysk);
			holder.tv_jsfs = (TextView) convertView.findViewById(R.id.tv_drreturngoodsli_jsfs);
			holder.tv_rq = (TextView) convertView.findViewById(R.id.tv_drreturngoodsli_rq);
			holder.tv_ss = (TextView) convertView.findViewById(R.id.tv_drreturngoodsli_ss);
			holder.tv_tcyg = (TextView) convertView.findViewById(R.id.tv_drreturngoodsli_tcyg);
			holder.tv_ys = (TextView) convertView.findViewById(R.id.tv_drreturngoodsli_ys);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A shared field holds the current record. Its value is meaningful only within this call.
		datawater = list.get(position);
		holder.tv_czy.setText(context.getResources().getString(R.string.chaozy2)+datawater.getMoperator());
		holder.tv_ddh.setText(context.getResources().getString(R.string.dingdh2)+datawater.getMorderNumber());
		holder.tv_ddlx.setText(context.getResources().getString(R.string.dingdlx2)+datawater.getMorderType());
		holder.tv_hysk.setText(context.getResources().getString(R.string.huiysk2)+datawater.getMmemberOrFit());
		holder.tv_jsfs.setText(context.getResources().getString(R.string.jiesfs2)+datawater.getMsettlementMethod());
		// Unlike the other fields, the date goes to setText as returned, with no label and no
		// string concatenation.
		holder.tv_rq.setText(datawater.getMdate());
		// Paid and receivable amounts are shown as returned by their getters, each after its own
		// label.
		holder.tv_ss.setText(context.getResources().getString(R.string.shis2)+datawater.getMpaid());
		holder.tv_tcyg.setText(context.getResources().getString(R.string.ticyg2)+datawater.getMcommissionStaff());
		holder.tv_ys.setText(context.getResources().getString(R.string.yings2)+datawater.getMaccountsReceivable());
		return convertView;
	}

	class ViewHolder {
		TextView tv_czy;
		TextView tv_ddh;
		TextView tv_ddlx;
		TextView tv_hysk;
		TextView tv_jsfs;
		TextView tv_rq;
		TextView tv_ss;
		TextView tv_tcyg;
		TextView tv_ys;
	}

}
