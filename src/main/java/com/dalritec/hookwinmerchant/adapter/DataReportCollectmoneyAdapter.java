/*
 * Binds DataFlowingWater records to rows of a list as a payment ledger. getView inflates
 * data_report_collectmoney_list_item and fills seven text views, labelling the operator, order
 * number, amount, member field, payment method and shop, and showing the date bare. A ViewHolder
 * kept in the view tag caches the text views across recycling. getCount and getView both read the
 * caller's list reference, which is never copied.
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

public class DataReportCollectmoneyAdapter extends BaseAdapter {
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

	public DataReportCollectmoneyAdapter(Context context,
			List<DataFlowingWater> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so an unset list shows as an empty view instead of
		// failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so a record's id changes when rows before it are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView || convertView.getTag() == null) {
			// Inflated with a null root, so the row is not attached here and the list view
			// attaches it after getView returns.
			convertView = inflater.inflate(R.layout.data_report_collectmoney_list_item,
					null);
			holder = new ViewHolder();
			holder.tv_czy = (TextView) convertView
					.findViewById(R.id.tv_drcollectmoneyli_czy);
			holder.tv_ddh = (TextView) convertView
					.findViewById(R.id.tv_drcollectmoneyli_ddh);
			holder.tv_zfje = (TextView) convertView
					.findViewById(R.id.tv_drcollectmoneyli_zfje);
			holder.tv_hysk = (TextView) convertView
					.findViewById(R.id.tv_drcollectmoneyli_hysk);
			holder.tv_zffs = (TextView) convertView
					.findViewById(R.id.tv_drcollectmoneyli_zffs);
			holder.tv_rq = (TextView) convertView
					.findViewById(R.id.tv_drcollectmoneyli_rq);
			holder.tv_ssdp = (TextView) convertView
					.findViewById(R.id.tv_drcollectmoneyli_ssdp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is rebound on every call, because a recycled view still carries the previous
		// record's text.
		datawater = list.get(position);
		holder.tv_czy.setText(context.getResources().getString(
				R.string.chaozy2) + datawater.getMoperator());
		holder.tv_ddh.setText(context.getResources().getString(R.string.dingdh2)
				+ datawater.getMorderNumber());
		holder.tv_zfje.setText(context.getResources().getString(R.string.zhifje2)
				+ datawater.getmAmountMoney());
		holder.tv_hysk.setText(context.getResources().getString(R.string.huiysk2)
				+ datawater.getMmemberOrFit());
		holder.tv_zffs.setText(context.getResources().getString(R.string.zhiffs2)
				+ datawater.getMsettlementMethod());
		// Prefixing an empty string turns the date value into a String. The date gets no label.
		holder.tv_rq.setText("" + datawater.getMdate());
		holder.tv_ssdp.setText(context.getResources().getString(R.string.shuosdp2)
				+ datawater.getMshopname());
		return convertView;
	}

	class ViewHolder {
		TextView tv_czy;
		TextView tv_ddh;
		TextView tv_zfje;
		TextView tv_hysk;
		TextView tv_zffs;
		TextView tv_rq;
		TextView tv_ssdp;
	}
}
