/*
 * Lets the user pick goods and quantities category by category, shows a running count and total,
 * and on confirm saves the chosen goods through LitePal and opens AccountsDetails. doRequestType
 * loads the categories into the left list. doRequestGoods then pages the selected category's goods
 * into the right list, ten at a time. OkHttp callbacks run off the main thread and pass their
 * results to `handler` as message codes, so every list and view change happens on the main thread.
 * Each category has a slot in list_product, while shownGoods holds the live rows of the selected
 * category (typenew); that slot is only brought up to date when the user switches away. Quantities
 * are kept as strings in each Model's goodsNum, and "0" means not chosen.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.TypeAdapter;
import com.dalritec.hookwinmerchant.model.AccountsModel;
import com.dalritec.hookwinmerchant.model.GoodsModel;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.model.SimpleModel;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleFooter;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleHeader;
import com.dalritec.hookwinmerchant.refresh_lib.ZrcListView;
import com.dalritec.hookwinmerchant.util.BigNumber;
import com.dalritec.hookwinmerchant.util.ImageUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.dalritec.hookwinmerchant.view.CustomDialog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class SelectGoods extends BaseActivity {
    private RelativeLayout search;
    private TextView title;
    private Button confirm;
    private ListView lv;
    private ZrcListView mListView;
    private LinearLayout line1, line2;
    private int count;
    /**
     * Row in shownGoods whose quantity the dialog edits; it is set just before the dialog opens
     * and read when message 4 arrives.
     */
    int clickedPosition;
    SimpleModel type;
    Model product;
    TypeAdapter typeAdapter;
    SelectGoodsAdapter productAdapter;
    /**
     * Index of the selected category; typeold is the one whose goods shownGoods held until a
     * switch. Both start at 0, matching the first category that doRequestType highlights.
     */
    int typenew = 0;
    int typeold = 0;
    String goods_num;
    List<SimpleModel> list_type;
    List<AccountsModel> accounts;
    /**
     * One goods list per category, indexed like list_type. While a category is shown, its slot
     * here is stale and shownGoods has the live data.
     */
    List<Model> list_product[], shownGoods;
    AccountsModel accountsModel;
    TextView num, allPrice;
    int number;
    double totalPrice;
    private GoodsModel goodsModel;
    private List<GoodsModel> newList;
    private int pageId = -1;
    /**
     * Id of the category on screen, empty until the categories arrive; every goods page is tagged
     * with the id it was asked for and compared against this.
     */
    private String typeId = "";


    /**
     * Built on first use by buildConfirmDialog and reused for every later quantity edit.
     */
    private CustomDialog mDialog;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent i;
        switch (v.getId()) {
            // Search row: opens SearchGoods, telling it which screen started it.
            case R.id.selectgoods_layout1:
                i = new Intent(this, SearchGoods.class);
                i.putExtra("type", "SelectGoods");
                startActivity(i);
                break;
            case R.id.selectgoods_button:

                // The current category is read from shownGoods rather than its list_product slot,
                // because that slot only receives the live rows when the user switches category.
                if (list_product.length > 0) {
                    for (int i1 = 0; i1 < list_product.length; i1++) {
                        if (i1 == typenew) {
                            for (int j = 0; j < shownGoods.size(); j++) {
                                // Only goods with a quantity other than the string "0" become
                                // GoodsModel rows.
                                if (!shownGoods.get(j).getGoodsNum().equals("0")) {
                                    goodsModel = new GoodsModel();
                                    goodsModel.setGoods_id(shownGoods.get(j).getId());
                                    goodsModel.setName(shownGoods.get(j).getName());
                                    goodsModel.setImg(shownGoods.get(j).getImg());
                                    goodsModel.setGoods_price(shownGoods.get(j).getPrice());
                                    goodsModel.setGoods_buynum(shownGoods.get(j).getGoodsNum());
                                    newList.add(goodsModel);
                                }
                            }
                        } else {
                            for (int j = 0; j < list_product[i1].size(); j++) {
                                if (!list_product[i1].get(j).getGoodsNum().equals("0")) {
                                    goodsModel = new GoodsModel();
                                    goodsModel.setGoods_id(list_product[i1].get(j).getId());
                                    goodsModel.setName(list_product[i1].get(j).getName());
                                    goodsModel.setImg(list_product[i1].get(j).getImg());
                                    goodsModel.setGoods_price(list_product[i1].get(j).getPrice());
                                    goodsModel.setGoods_buynum(list_product[i1].get(j).getGoodsNum());
                                    newList.add(goodsModel);
                                }
                            }
                        }
                    }
                    // The collected rows are written to the LitePal database before the check
                    // below, and the next screen is only opened when something was chosen.
                    DataSupport.saveAll(newList);
                }
                // Decides from the count text that calculateNumberAndPrice last wrote: "0" shows a
                // toast and the user stays on this screen.
                if (num.getText().toString().equals("0")) {
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.qingqxzygsp));
                } else {
                    i = new Intent(this, AccountsDetails.class);
                    startActivity(i);
                    finish();
                }

                break;
        }

    }

    /**
     * Static reference to the most recently created SelectGoods, set in onCreate.
     */
    static SelectGoods instance;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_goods);
        instance = SelectGoods.this;
        initView();
    }

    private void initView() {
        // These three preference values go into both the signature and the form of every request
        // below.
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");
        trader_id = PreferencesUtils.getString(this, "trader_id");
        user_id = PreferencesUtils.getString(this, "user_id");
        title = (TextView) findViewById(R.id.top_title);
        title.setText(getResources().getString(R.string.xuanzsp));
        line1 = (LinearLayout) findViewById(R.id.selectgoods_line1);
        line2 = (LinearLayout) findViewById(R.id.selectgoods_line2);
        accounts = new ArrayList<>();
        newList = new ArrayList<>();
        search = (RelativeLayout) findViewById(R.id.selectgoods_layout1);
        confirm = (Button) findViewById(R.id.selectgoods_button);
        num = (TextView) findViewById(R.id.selectgoods_num);
        allPrice = (TextView) findViewById(R.id.selectgoods_totalPrice);
        lv = (ListView) findViewById(R.id.selectgoods_listtype);
        mListView = (ZrcListView) findViewById(R.id.selectgoods_xListView);
        search.setOnClickListener(this);
        confirm.setOnClickListener(this);
        list_type = new ArrayList<SimpleModel>();
        shownGoods = new ArrayList<Model>();
        initProductLists(1);// until the categories arrive, the goods shown are the only list
        typeAdapter = new TypeAdapter(SelectGoods.this, list_type);
        // The adapter holds the shownGoods object itself, so copyList refills that list in place
        // instead of replacing the reference.
        productAdapter = new SelectGoodsAdapter(this, shownGoods);

        /*****
         * 设置属性一 header设置样式 将自带的加载样式替换，实现 Headerable 接口 都是一些基本用法
         */
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(0xff0066aa);
        header.setCircleColor(0xff33bbee);
        mListView.setHeadable(header);
        /**
         * 设置属性二 loadMoreFooter 设置样式 将自带的加载更多样式替换，实现 Footable 接口 都是一些基本用法
         */
        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(0xff33bbee);
        mListView.setFootable(footer);

        // 设置加载底部样式，刷新样式的方向
        mListView.setItemAnimForTopIn(R.anim.topitem_in);
        mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);
        mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }
        });

        lv.setAdapter(typeAdapter);
        mListView.setAdapter(productAdapter);

        // Starting load-more fires the listener above, so the first goods page is also asked for
        // through loadMore.
        mListView.startLoadMore();

        doRequestType();
        // The order matters here. scanTypeList must run while shownGoods still holds the old
        // category, so the old category gets its chosen-goods mark. Then shownGoods is saved into
        // the old slot and refilled from the new one. Example: moving from category 0 to 2 with
        // ten goods shown puts those ten into list_product[0] and loads list_product[2], which is
        // empty if never visited, so the request that follows uses offset 0.
        lv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typenew = position;
                if (typenew != typeold) {
                    list_type.get(typeold).setChoose_background(false);
                    list_type.get(typenew).setChoose_background(true);
                    list_type.get(typeold).setChecked_point(scanTypeList());
                    typeAdapter.notifyDataSetChanged();
                    copyList(shownGoods, list_product[typeold]);
                    shownGoods.clear();
                    productAdapter.notifyDataSetChanged();
                    copyList(list_product[typenew], shownGoods);
                    productAdapter.notifyDataSetChanged();

                    typeId = list_type.get(position).getId();
                    doRequestGoods(typeId);

                    typeold = typenew;

                    mListView.startLoadMore();
                }
            }
        });
    }

    /**
     * Waits one second on the main thread, then asks for the next page of the current category.
     * The footer is marked done at once, and the page itself arrives later as message 3.
     */
    private void loadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doRequestGoods(typeId);
                // 1 second later, we call setLoadMoreSuccess() method to alter it
                // to be "load success".
                mListView.setLoadMoreSuccess();
                mListView.stopLoadMore();
            }
        }, 1 * 1000);
    }

    /**
     * True if any good in the shown category has a quantity other than "0"; it is used for the
     * category's mark.
     */
    public Boolean scanTypeList() {
        Boolean flag = false;
        for (int j = 0; j < shownGoods.size(); j++) {
            if (!shownGoods.get(j).getGoodsNum().equals("0")) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Makes list2 hold the same Model objects as list1, not copies, so a quantity changed through
     * one list is seen in the other.
     */
    public void copyList(List<Model> list1, List<Model> list2) {
        list2.clear();
        for (int i = 0; i < list1.size(); i++) {
            list2.add(list1.get(i));
            Log.d("list2", "" + list2.get(i).getName());
        }
    }

    /**
     * Replaces the whole array with `number` empty lists. Message 2 calls it with the category
     * count, which drops any goods cached per category before then.
     */
    public void initProductLists(int number) {
        list_product = new List[number];
        for (int i = 0; i < number; i++) {
            list_product[i] = new ArrayList<Model>();
        }
    }

    private int allnum = 0;
    private double alltotal = 0;

    /**
     * Adds quantities and quantity × price over all categories, reading the current one from
     * shownGoods. Example: 2 of price "3.5" plus 1 of "10" gives a count of 3 and a total of 17.0.
     * The total is passed through BigNumber.mulByTwoBit and shown after "¥".
     */
    private void calculateNumberAndPrice() {
        allnum = 0;
        alltotal = 0;
        for (int i = 0; i < list_product.length; i++) {
            if (i == typenew) {
                for (int j = 0; j < shownGoods.size(); j++) {
                    if (!shownGoods.get(j).getGoodsNum().equals("0")) {
                        allnum += Integer.valueOf(shownGoods.get(j).getGoodsNum());
                        alltotal += Integer.valueOf(shownGoods.get(j).getGoodsNum()) * Double.valueOf(shownGoods.get(j).getPrice());
                    }

                }
            } else {
                for (int j = 0; j < list_product[i].size(); j++) {
                    if (!list_product[i].get(j).getGoodsNum().equals("0")) {
                        allnum += Integer.valueOf(list_product[i].get(j).getGoodsNum());
                        alltotal += Integer.valueOf(list_product[i].get(j).getGoodsNum()) * Double.valueOf(list_product[i].get(j).getPrice());
                    }
                }
            }
        }
        num.setText("" + allnum);
        allPrice.setText("¥" + BigNumber.mulByTwoBit(alltotal, 1));
    }

    /**
     * Rows of the goods list, each with plus and minus buttons and a tappable quantity. The click
     * handlers write into shownGoods by position, which is the same list this adapter was built
     * with.
     */
    public class SelectGoodsAdapter extends BaseAdapter {
        Model model;
        List<Model> list;
        Context context;
        LayoutInflater inflater;

        public SelectGoodsAdapter(Context context, List<Model> list) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A recycled view without a holder tag is inflated afresh.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.item_selectgoods, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.item_selectgoods_goodsname);
                holder.price = (TextView) convertView.findViewById(R.id.item_selectgoods_goodsprice);
                holder.img = (ImageView) convertView.findViewById(R.id.item_selectgoods_img);
                holder.jia = (ImageView) convertView.findViewById(R.id.item_selectgoods_jia);
                holder.jian = (ImageView) convertView.findViewById(R.id.item_selectgoods_jian);
                holder.et_n = (TextView) convertView.findViewById(R.id.item_selectgoods_et);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            model = list.get(position);
            holder.name.setText(model.getName());
            holder.price.setText(model.getPrice());
            holder.et_n.setText(model.getGoodsNum());

            // Goods without a picture path get the placeholder background; all others are loaded
            // by ImageUtil.
            if (list.get(position).getImg().equals("")) {
                holder.img.setBackgroundResource(R.mipmap.goods_bg);
            } else {
                ImageUtil.displayImageUseDefOptions(model.getImg(), holder.img);
            }
            // Final copy so the listeners below can reach this row's views.
            final ViewHolder holder1 = holder;
            // Plus reads the shown number, adds one, and writes it to both the model and the view;
            // for example "2" becomes "3". Message 1 then recalculates the totals.
            holder.jia.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    holder1.et_n.setVisibility(View.VISIBLE);
                    holder1.jian.setVisibility(View.VISIBLE);
                    int n = Integer.valueOf(holder1.et_n.getText().toString().trim());
                    n++;
                    shownGoods.get(position).setGoodsNum("" + n);
                    holder1.et_n.setText("" + n);
                    handler.sendEmptyMessage(1);
                }

            });

            // Minus never goes below zero. At 0 it hides the counter and the minus button instead,
            // and it still posts message 1.
            holder.jian.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int n = Integer.valueOf(holder1.et_n.getText().toString().trim());
                    if (n > 0) {
                        n--;
                        holder1.et_n.setText("" + n);
                        shownGoods.get(position).setGoodsNum("" + n);
                    } else {
                        holder1.et_n.setVisibility(View.GONE);
                        holder1.jian.setVisibility(View.GONE);
                    }
                    handler.sendEmptyMessage(1);
                }
            });

            // Tapping the quantity records the row and opens the dialog, whose confirm button
            // sends message 4.
            holder.et_n.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedPosition = position;
                    showConfirmDialog();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView price;
            TextView et_n;
            ImageView img;
            ImageView jia;
            ImageView jian;
        }

    }

    /**
     * Created as the activity is constructed, so it runs on the main thread; the network callbacks
     * reach the lists only through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    calculateNumberAndPrice();
                    break;
                case 2:
                    // Categories arrive, and list_product is rebuilt to have one empty slot per
                    // category.
                    list_type.addAll((List<SimpleModel>) msg.obj);
                    initProductLists(list_type.size());
                    typeAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    // A page asked for before the user switched category is not of the list shown.
                    if (msg.getData().getString("type_id").equals(typeId)) {
                        shownGoods.addAll((List<Model>) msg.obj);
                    }
                    // The list is refreshed even when the page was dropped.
                    productAdapter.notifyDataSetChanged();
                    break;
                case 4:
                    Bundle b = msg.getData();
                    goods_num = b.getString("goods_num");
                    // Puts the quantity typed in the dialog on the row recorded in
                    // clickedPosition.
                    shownGoods.get(clickedPosition).setGoodsNum(goods_num);
                    productAdapter.notifyDataSetChanged();
                    calculateNumberAndPrice();
                    break;
                case 5:
                    // Hides the keyboard only when some view has focus, because the window token
                    // comes from that view.
                    if (SelectGoods.this.getCurrentFocus() != null) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(
                                        SelectGoods.this.getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    break;
                case 6:
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * The signing string lists the same values as the form, with keys in alphabetical order; a new
     * parameter has to be added to both.
     */
    private void doRequestType() {
        String temp = SignPut.put("appid", "android");
        temp += SignPut.put("shop_id", shop_id);
        temp += SignPut.put("trader_id", trader_id);
        temp += SignPut.put("type_id", "0");
        temp += SignPut.put("user_id", user_id);
        String sign = Sign.sign(temp);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("type_id", "0");
        builder.add("sign", sign);
        builder.add("trader_id", trader_id);
        builder.add("shop_id", shop_id);
        builder.add("user_id", user_id);
        Request request = new Request.Builder()
                .url("https://shop.merchant-api.example/app_interface/get_goods_type?language="+PreferencesUtils.getString(SelectGoods.this,"language"))
                .post(builder.build())
                .build();
        // Both callbacks run on an OkHttp thread; failure does nothing.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("users", htmlStr+"");
                    JSONObject json = new JSONObject(htmlStr);
                    List<SimpleModel> rows = new ArrayList<SimpleModel>();
                    // A status of "n" sends the server's info to `hand` as message 99 and hides
                    // the two divider layouts.
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                        handler.sendEmptyMessage(6);
                    } else {
                        JSONArray rootJson = new JSONArray(json.optString("types"));
                        for (int i = 0; i < rootJson.length(); i++) {
                            type = new SimpleModel();
                            type.setId(rootJson.optJSONObject(i).optString("type_id"));
                            type.setName(rootJson.optJSONObject(i).optString("type_name"));
                            // Only the first category starts highlighted, matching typenew and
                            // typeold of 0.
                            type.setChoose_background(i == 0);
                            type.setChecked_point(false);
                            rows.add(type);
                        }
                    }


                    // With an empty result, message 2 adds nothing and rows.get(0) throws, which
                    // the catch swallows, so no goods are requested.
                    handler.obtainMessage(2, rows).sendToTarget();
                    typeId = rows.get(0).getId();
                    doRequestGoods(rows.get(0).getId());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Pages are ten long, and the offset is the number of goods shown when the call is made.
     * Example: with 20 shown, the offset is 20, so the server is asked for the next ten after
     * those.
     */
    private void doRequestGoods(String type_id) {
        String temp = SignPut.put("appid", "android");
        temp += SignPut.put("limit", "10");
        temp += SignPut.put("offset", shownGoods.size()+"");
        temp += SignPut.put("shop_id", shop_id);
        temp += SignPut.put("trader_id", trader_id);
        temp += SignPut.put("type_id", type_id);
        temp += SignPut.put("user_id", user_id);

        String sign = Sign.sign(temp);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("limit", "10");
        builder.add("offset", shownGoods.size()+"");
        builder.add("appid", "android");
        builder.add("type_id", type_id);
        builder.add("sign", sign);
        builder.add("trader_id", trader_id);
        builder.add("shop_id", shop_id);
        builder.add("user_id", user_id);
        Request request = new Request.Builder()
                .url("https://shop.merchant-api.example/app_interface/get_goods_list?language="+PreferencesUtils.getString(SelectGoods.this,"language"))
                .post(builder.build())
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("users2", htmlStr+"");
                    JSONObject json = new JSONObject(htmlStr);
                    List<Model> rows = new ArrayList<Model>();
                    if (!json.optString("status").equals("n")) {
                        // `count` is stored from the reply but not read anywhere in this class.
                        count = Integer.valueOf(json.optString("count"));
                        JSONArray rootJson = new JSONArray(json.optString("goods"));
                        for (int i = 0; i < rootJson.length(); i++) {
                            product = new Model();
                            product.setChecked(false);
                            product.setGoodsNum("0");
                            product.setId(rootJson.optJSONObject(i).optString("goods_id"));
                            product.setName(rootJson.optJSONObject(i).optString("goods_name"));
                            product.setPrice(rootJson.optJSONObject(i).optString("goods_price"));
                            // Removes every backslash from the picture path before it is stored.
                            product.setImg(rootJson.optJSONObject(i).optString("goods_picture").replaceAll("\\\\", ""));
                            rows.add(product);
                        }
                    }
                    // The page is tagged with its category id so message 3 can drop it if the user
                    // has switched since. A status of "n" still sends an empty list.
                    Message msg = handler.obtainMessage(3, rows);
                    msg.getData().putString("type_id", type_id);
                    msg.sendToTarget();
                } catch (Exception e) {

                }
            }
        });

    }

    private void showConfirmDialog() {
        CustomDialog dialog = buildConfirmDialog();
        dialog.show();
    }

    /**
     * Built once; later calls return the same dialog with its listeners already set.
     */
    private CustomDialog buildConfirmDialog() {
        if (mDialog == null) {
            View layoutView = LayoutInflater.from(this).inflate(R.layout.dialog_info, null);
            mDialog = new CustomDialog(this, layoutView);
            Button mBtnCancel = (Button) layoutView.findViewById(R.id.btnCancel);
            Button mBtnConfirm = (Button) layoutView.findViewById(R.id.btnConfirm);
            final EditText dialogEt = (EditText) layoutView.findViewById(R.id.et_dialog_discount);
            mBtnCancel.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                            // Cancel closes the dialog and hides the keyboard through message 5.
                            handler.sendEmptyMessage(5);
                        }
                    }
            );

            mBtnConfirm.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goods_num = dialogEt.getText().toString();
                            // Accepts 1 to 9 digits only. The largest, 999999999, is below the int
                            // limit, so Integer.valueOf in the plus and minus handlers and in the
                            // totals can parse any accepted value.
                            if (!goods_num.matches("\\d{1,9}")){
                                ToastUtils.show(SelectGoods.this, getResources().getString(R.string.q1ingsrsl));
                            }else {
                                Message msg = handler.obtainMessage();
                                Bundle b = new Bundle();
                                b.putString("goods_num", goods_num);
                                msg.setData(b);
                                msg.what = 4;
                                msg.sendToTarget();
                                // The field is cleared so the next opening of the reused dialog
                                // starts empty.
                                dialogEt.setText("");
                                mDialog.dismiss();
                                handler.sendEmptyMessage(5);
                            }
                        }
                    }
            );
        }
        return mDialog;
    }

}
