/*
 * Feeds a ListView with one row per Employee, inflating employee_list_item and caching its views
 * in a ViewHolder stored as the row's tag. Each getView call fills in name with phone, post, a
 * localized status text and an image loaded through ImageUtil. Before it reads the status strings,
 * it rewrites the shared Resources configuration to English or simplified Chinese from the stored
 * "language" preference, so the locale of these Resources changes as rows render.
 */
package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.Employee;
import com.dalritec.hookwinmerchant.util.ImageUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;

import java.util.List;
import java.util.Locale;

public class EmployeeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Scratch reference to the row being bound; it is overwritten on every getView call and is
	 * meaningful only inside that call.
	 */
	private Employee employee;
	public List<Employee> list;
	Context context;

	public EmployeeAdapter(Context context, List<Employee> list) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the ListView has nothing to request.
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
	public View getView(int position, View contentView, ViewGroup viewGroup) {

		ViewHolder holder;
		// A recycled row is reused only when it carries a holder tag; otherwise a fresh row is
		// inflated and tagged so later binds skip the findViewById lookups.
		if (contentView != null && contentView.getTag() != null) {
			holder = (ViewHolder) contentView.getTag();
		} else {
			contentView = inflater.inflate(R.layout.employee_list_item, null);

			holder = new ViewHolder();
			holder.tv_name = (TextView) contentView.findViewById(R.id.tv_eli_name);
			holder.tv_post = (TextView) contentView.findViewById(R.id.tv_eli_post);
			holder.tv_state = (TextView) contentView.findViewById(R.id.tv_eli_state);
			holder.img_img = (ImageView) contentView.findViewById(R.id.img_eli_img);

			contentView.setTag(holder);
		}
		employee = list.get(position);
		// For example, name A and phone 123 render as "A ( 123 )".
		holder.tv_name.setText(employee.getMname() + " ( " + employee.getMphone() + " )");
		holder.tv_post.setText("" + employee.getMpost());

		// An absent or empty preference falls back to "zh", and switchLanguage maps anything but
		// "en" to simplified Chinese.
		if (PreferencesUtils.getString(context, "language") != null && !PreferencesUtils.getString(context, "language").equals("")) {
			switchLanguage(PreferencesUtils.getString(context, "language"));
		} else {
			switchLanguage("zh");
		}
		// Status codes "1", "2" and "3" pick the jih, dongj and jingy strings; any other value
		// skips setting the text.
		if (employee.getMstate().equals("1")) {
			holder.tv_state.setText(context.getResources().getString(R.string.jih));
		} else if (employee.getMstate().equals("2")) {
			holder.tv_state.setText(context.getResources().getString(R.string.dongj));
		} else if (employee.getMstate().equals("3")) {
			holder.tv_state.setText(context.getResources().getString(R.string.jingy));
		}

		ImageUtil.displayImageUseDefOptions(employee.getMimg(), holder.img_img);

		return contentView;
	}

	protected void switchLanguage(String language) {

		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		// The configuration object is changed in place and pushed back through
		// updateConfiguration, which affects every later getString on these Resources.
		if (language.equals("en")) {
			config.locale = Locale.ENGLISH;
		} else {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		}
		resources.updateConfiguration(config, dm);
	}

	class ViewHolder {

		TextView tv_name, tv_post, tv_state;
		ImageView img_img;

	}

}
