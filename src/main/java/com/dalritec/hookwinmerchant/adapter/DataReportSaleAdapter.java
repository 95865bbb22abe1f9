/*
 * Shows sales entries, binding DataFlowingWater records to rows of data_report_sale_list_item.
 * getView inflates a row and records eight text views in a ViewHolder tag, or reuses a tagged row.
 * It then fills cashier, order number, member, settlement method, paid amount, shop and receivable
 * amount after their labels, and the date bare. The adapter reads the list reference it was given
 * and does not keep its own copy.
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

public class DataReportSaleAdapter extends BaseAdapter {
	/**
	 * Public, so callers can swap the list. The rows change only when the list view next asks for
	 * them.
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

	public DataReportSaleAdapter(Context context,
			List<DataFlowingWater> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so nothing is bound.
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
		// Inflates only when there is no reusable tagged view. The holder is built once per
		// inflated row.
		if (null == convertView || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.data_report_sale_list_item,
					null);
			holder = new ViewHolder();
			holder.tv_syy = (TextView) convertView.findViewById(R.id.tv_drsaleli_syy);
			holder.tv_ddh = (TextView) convertView.findViewById(R.id.tv_drsaleli_ddh);
			holder.tv_hy = (TextView) convertView.findViewById(R.id.tv_drsaleli_hy);
			holder.tv_jsfs = (TextView) convertView.findViewById(R.id.tv_drsaleli_jsfs);
			holder.tv_rq = (TextView) convertView.findViewById(R.id.tv_drsaleli_rq);
			holder.tv_ss = (TextView) convertView.findViewById(R.id.tv_drsaleli_ss);
			holder.tv_ssdp = (TextView) convertView.findViewById(R.id.tv_drsaleli_ssdp);
			holder.tv_ys = (TextView) convertView.findViewById(R.id.tv_drsaleli_ys);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every text view is rewritten here, so no value from an earlier record survives
		// recycling.
		datawater = list.get(position);
		// The operator getter feeds the tv_syy view under the shouyy2 label.
		holder.tv_syy.setText(context.getResources().getString(R.string.shouyy2)+datawater.getMoperator());//收银员：
		holder.tv_ddh.setText(context.getResources().getString(R.string.dingdh2)+datawater.getMorderNumber());//订单号：
		holder.tv_hy.setText(context.getResources().getString(R.string.huiy2)+datawater.getMmemberName());   //会员：
		holder.tv_jsfs.setText(context.getResources().getString(R.string.jiesfs2)+datawater.getMsettlementMethod());//结算方式：
		// An empty-string prefix converts the date to a String, so a null date shows as "null".
		holder.tv_rq.setText(""+datawater.getMdate());
		holder.tv_ss.setText(context.getResources().getString(R.string.shis2)+datawater.getMpaid());
		holder.tv_ssdp.setText(context.getResources().getString(R.string.shuosdp2)+datawater.getMshopname());
		holder.tv_ys.setText(context.getResources().getString(R.string.yings2)+datawater.getMaccountsReceivable());
		return convertView;
	}

	class ViewHolder {
		TextView tv_syy;
		TextView tv_ddh;
		TextView tv_hy;
		TextView tv_jsfs;
		TextView tv_rq;
		TextView tv_ss;
		TextView tv_ssdp;
		TextView tv_ys;

	}
}
