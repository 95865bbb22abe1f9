/*
 * Shows the merchant's shops from a remote list endpoint in a swipe-menu list, where the user can
 * switch to a shop, open the editor for a new or existing shop, or delete one. onCreate creates
 * the empty list, wires the views and adapter to it, then sends the list request. The OkHttp
 * callback parses the JSON off the main thread and posts the rows to handler, which appends them
 * to shopList and refreshes the adapter. A delete first records the swiped row in deletedPosition,
 * so the handler can remove that row once the server answers with a status other than n.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.GoodsModel;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.swipemenulistview.SwipeMenu;
import com.dalritec.hookwinmerchant.swipemenulistview.SwipeMenuCreator;
import com.dalritec.hookwinmerchant.swipemenulistview.SwipeMenuItem;
import com.dalritec.hookwinmerchant.swipemenulistview.SwipeMenuListView;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 店铺列表，可切换、编辑、删除店铺
 */
public class ShopExchange extends BaseActivity {
    private SwipeMenuListView mListView;
    private TextView title, extra;
    /**
     * count receives the total parsed from the list response's count field.
     */
    private int pageId = -1, count;
    ShopExchangeAdapter adapter;
    /**
     * The adapter holds this same list reference, so changes made here by the handler, followed by
     * notifyDataSetChanged, are what redraw the rows; only the main-thread handler adds to or
     * removes from it.
     */
    List<Model> shopList;
    /**
     * Scratch reference reassigned for each shop parsed in the list callback; every parsed object
     * is also kept in the local rows list.
     */
    Model shop;
    private Handler mHandler;
    /**
     * Row index of the pending delete, -1 until the delete menu item is tapped; handler case 3
     * reads it to know which row to drop.
     */
    int deletedPosition = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_exchange);
        // Order matters: initData must create shopList before initView hands it to the adapter,
        // and initView must create adapter and pd before initLoad starts the request whose handler
        // messages use both.
        initData();
        initView();
        initLoad();
    }

    private void initData() {
        shopList = new ArrayList<Model>();
    }

    private void initLoad() {
        doRequest();
    }


    private void initView() {
        //title
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        pd.show();
        title = (TextView) findViewById(R.id.top_title);
        title.setText(getResources().getString(R.string.dianpqh));
        extra = (TextView) findViewById(R.id.top_extra);
        extra.setVisibility(View.VISIBLE);
        extra.setText(getResources().getString(R.string.xingz));
        extra.setOnClickListener(this);
        //ListView
        mListView = (SwipeMenuListView) findViewById(R.id.shopexchange_listview);
        adapter = new ShopExchangeAdapter(this, shopList);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Switching shops clears all locally stored GoodsModel rows through LitePal,
                // closes any running HomePager so a fresh one starts, and saves the chosen id
                // under user_shop_ids, which both requests below read back as shop_id.
                DataSupport.deleteAll(GoodsModel.class);
                if (HomePager.instance != null) HomePager.instance.finish();
                Intent intent = new Intent(ShopExchange.this, HomePager.class);
                startActivity(intent);
                PreferencesUtils.putString(ShopExchange.this, "user_shop_ids", shopList.get(position).getId());
                ShopExchange.this.finish();
            }
        });
        initMenuListView();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            // The top-right button opens EditShop in create mode and closes this list.
            case R.id.top_extra:
                Intent intent = new Intent(this, EditShop.class);
                intent.putExtra("type", "create");
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * 初始化自定义menu,即侧滑出来的菜单按钮.
     */
    private void initMenuListView() {

        //creator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                //编辑按钮
                SwipeMenuItem openItem = new SwipeMenuItem(
                        ShopExchange.this);
                // Items are added edit first, delete second, which is why onMenuItemClick treats
                // index 0 as edit and index 1 as delete.
                openItem.setBackground(new ColorDrawable(Color.parseColor("#dbdbdb")));
                // 80 dp is converted to pixels for the screen, for example 160 px at a density of
                // 2.0.
                openItem.setWidth(dp2px(80));
                openItem.setTitle(getResources().getString(R.string.bianj));
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
                //删除按钮
                SwipeMenuItem delItem = new SwipeMenuItem(
                        ShopExchange.this);
                //设置背景
                delItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                //设置宽度
                delItem.setWidth(dp2px(80));
                //设置删除图标
                delItem.setIcon(R.mipmap.shopexchange_del);
                //加入到items
                menu.addMenuItem(delItem);

            }
        };
        //listview添加creator
        mListView.setMenuCreator(creator);
        //点击事件
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        //编辑
                        Intent intent = new Intent(ShopExchange.this, EditShop.class);
                        intent.putExtra("id", shopList.get(position).getId());
                        intent.putExtra("name", shopList.get(position).getName());
                        intent.putExtra("phone", shopList.get(position).getPhone());
                        intent.putExtra("linkman", shopList.get(position).getLinkman());
                        intent.putExtra("address", shopList.get(position).getAddress());
                        intent.putExtra("state", shopList.get(position).getState());
                        intent.putExtra("type", "edit");
                        startActivity(intent);
                        ShopExchange.this.finish();

                        break;
                    case 1:
                        //删除
                        deletedPosition = position;
                        doDeleteRequest(shopList.get(position).getId());
                        break;
                }
                return false;
            }
        });
    }


    /**
     * 网络访问
     */
    private void doRequest() {
        //加载店铺列表
        trader_id = PreferencesUtils.getString(this, "trader_id");
        user_id = PreferencesUtils.getString(this, "user_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");

        // The signature covers the same values sent in the form, concatenated in alphabetical key
        // order (appid, limit, offset, shop_id, trader_id, user_id); any parameter added to the
        // form must also be added here in the same order.
        String sign = Sign.sign(SignPut.put("appid", "android")
                + SignPut.put("limit", "")
                + SignPut.put("offset", "0")
                + SignPut.put("shop_id", shop_id)
                + SignPut.put("trader_id", trader_id)
                + SignPut.put("user_id", user_id));
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("limit", "");
        builder.add("offset", "0");
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("user_id", user_id);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);

        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/get_shop_list?language=" + PreferencesUtils.getString(this, "language"))
                .post(builder.build())
                .build();
        // OkHttp runs these callbacks on a background thread, so the response code only parses
        // data and hands results to handlers instead of touching views.
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                networkError();
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("users", "" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);

                    // A status of n is treated as a refusal, and the server's info text is
                    // forwarded in a message with what 99.
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                    } else {
                        // A missing or non-numeric count makes Integer.valueOf throw, and a
                        // missing shop field makes the JSONArray constructor throw; both fall into
                        // the catch below.
                        count = Integer.valueOf(json.optString("count"));
                        Log.d("users", "" + count);
                        JSONArray rootJson = new JSONArray(json.optString("shop"));
                        List<Model> rows = new ArrayList<Model>();

                        // A shop entry that is not a JSON object gives null from optJSONObject,
                        // and the following getter call then throws into the catch.
                        for (int i = 0; i < rootJson.length(); i++) {
                            shop = new Model();

                            shop.setId(rootJson.optJSONObject(i).optString("shop_id"));
                            shop.setName(rootJson.optJSONObject(i).optString("shop_name"));
                            shop.setPhone(rootJson.optJSONObject(i).optString("shop_tel"));
                            shop.setAddress(rootJson.optJSONObject(i).optString("shop_address"));
                            shop.setLinkman(rootJson.optJSONObject(i).optString("shop_linkman"));
                            shop.setState(rootJson.optJSONObject(i).optString("status_id"));

                            rows.add(shop);

                        }
                        // The rows travel in msg.obj so shopList is only touched on the main
                        // thread; message 1 is queued before 2, so the list is filled before the
                        // dialog is cancelled.
                        handler.obtainMessage(1, rows).sendToTarget();
                        handler.sendEmptyMessage(2);
                    }

                } catch (Exception e) {
                    networkError();
                }
            }
        });

    }

    /**
     * 网络访问
     */
    private void doDeleteRequest(String id) {
        //删除店铺
        Log.d("k", id);
        trader_id = PreferencesUtils.getString(this, "trader_id");
        user_id = PreferencesUtils.getString(this, "user_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");

        // Signed keys in alphabetical order are appid, del_shop_id, shop_id, trader_id and
        // user_id; del_shop_id is the swiped row's id while shop_id is the currently selected
        // shop.
        String sign = Sign.sign(SignPut.put("appid", "android")
                + SignPut.put("del_shop_id", id)
                + SignPut.put("shop_id", shop_id)
                + SignPut.put("trader_id", trader_id)
                + SignPut.put("user_id", user_id));
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("del_shop_id", id);
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("user_id", user_id);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);

        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/delete_shop?language="+PreferencesUtils.getString(ShopExchange.this,"language"))
                .post(builder.build())
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                networkError();
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    JSONObject json = new JSONObject(htmlStr);

                    // Both branches forward the server's info text with what 99, and only the
                    // non-n branch also sends message 3, which removes the row locally.
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                        handler.sendEmptyMessage(3);
                    }

                } catch (Exception e) {
                    networkError();
                }
            }
        });

    }


    /**
     * 把dp转换为px
     */
    private int dp2px(int dp) {
        // applyDimension multiplies by the display density and the cast truncates, so 80 dp at a
        // density of 1.5 gives 120.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * adapter
     */
    public class ShopExchangeAdapter extends BaseAdapter {
        private List<Model> list;
        Context context;

        private LayoutInflater inflater;

        public ShopExchangeAdapter(Context context, List<Model> list) {
            super();
            this.list = list;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list is shown as an empty list instead of throwing.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position, so ids shift when a row is removed.
            return position;
        }

        Model model;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
            // inflated and its three text views are looked up once and cached in the tag.
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolder) convertView.getTag();

            } else {
                convertView = inflater.inflate(R.layout.item_shop_exchange, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.item_shop_exchange_name);
                viewHolder.address = (TextView) convertView.findViewById(R.id.item_shop_exchange_address);
                viewHolder.phone = (TextView) convertView.findViewById(R.id.item_shop_exchange_phone);


                convertView.setTag(viewHolder);
            }
            //设置item数据
            model = list.get(position);
            viewHolder.name.setText(model.getName());
            // Phone and address are shown after a localized label and a full-width colon.
            viewHolder.phone.setText(getResources().getString(R.string.dianh) + "："+model.getPhone());
            viewHolder.address.setText(getResources().getString(R.string.diz) + "："+model.getAddress());

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView address;
            TextView phone;

        }
    }

    /**
     * Created during field initialization on the main thread, so its messages run there: 1 appends
     * the parsed rows, 2 cancels the loading dialog, 3 removes the row at deletedPosition.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    //刷新UI
                    shopList.addAll((List<Model>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    pd.cancel();

                    break;
                case 3:
                    //刷新UI
                    shopList.remove(deletedPosition);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };


}
