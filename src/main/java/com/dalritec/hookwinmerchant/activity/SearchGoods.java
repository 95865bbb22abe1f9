/*
 * Shows a paged, searchable list of goods in which the user sets a quantity per item, keeps a
 * running item count and total, and saves the chosen goods locally before opening AccountsDetails.
 * A search, or a scanned code passed in by the caller, goes to doRequestGoods, which posts a
 * signed form to the goods-list endpoint. The network callback parses the reply on OkHttp's thread
 * and hands the rows to the main-thread handler as message 1, which appends them only if they
 * still belong to the current search and list end. The adapter's plus, minus and quantity-dialog
 * actions edit total_list in place and send messages 2 or 3 to recalculate the totals. The confirm
 * button copies every row with a nonzero quantity into GoodsModel records and saves them with
 * LitePal.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.GoodsModel;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleFooter;
import com.dalritec.hookwinmerchant.refresh_lib.ZrcListView;
import com.dalritec.hookwinmerchant.util.BigNumber;
import com.dalritec.hookwinmerchant.util.ImageUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.dalritec.hookwinmerchant.view.CustomDialog;
import com.squareup.okhttp.Call;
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

public class SearchGoods extends BaseActivity {
    private ZrcListView mListView;
    private Handler mHandler;
    private RelativeLayout search;
    private EditText et;
    private Button confirm;
    private String type;
    private String code;
    private TextView title;
    Model product;
    /**
     * Backs the adapter directly, so clearing or appending here changes what the list shows after
     * notifyDataSetChanged; its size is also the offset for the next page request.
     */
    List<Model> total_list;
    private GoodsModel goodsModel;
    private List<GoodsModel> newList;
    /**
     * Total number of matching goods reported by the server in the last accepted reply, used by
     * loadMore to decide whether more pages exist.
     */
    private int count;
    /**
     * -1 means no pull-up page has been counted yet; loadMore increments it before comparing, so
     * the first pull tests page 0.
     */
    private int pageId = -1;
    private int searches;//第几次搜索：之前搜索还没回来的页不再加入列表
    private TextView number;//选择商品数量
    private double alltotal=0;//总金额
    private int allnum=0;//商品数量
    /**
     * Row index last touched through plus or the quantity field; message 3 writes the dialog's
     * quantity into this row.
     */
    int clickedPosition;
    private CustomDialog mDialog;
    String goods_num;
    private TextView total_price;
    SearchGoodsAdapter adapter;
    static SearchGoods instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_goods);
        instance = this;
         // Must run before initView, because the adapter is built around total_list and would
         // otherwise receive null.
         initData();
        initView();
        initLoad();
    }

    private void initData() {
            total_list = new ArrayList<>();
        newList = new ArrayList<>();

    }
    private void initLoad() {
    }
    private void initView() {
        title = (TextView) findViewById(R.id.top_title);
        title.setText(getResources().getString(R.string.shoussp));
        number = (TextView) findViewById(R.id.searchgoods_num);

        total_price = (TextView) findViewById(R.id.selectgoods_totalPrice);

        mListView = (ZrcListView) findViewById(R.id.searchgoods_xListView);
        search = (RelativeLayout) findViewById(R.id.searchgoods_search);
        et = (EditText) findViewById(R.id.searchgoods_edit);
        confirm = (Button) findViewById(R.id.searchgoods_button);
        // Both the search area and the confirm button go through the activity's onClick, switched
        // on view id.
        search.setOnClickListener(this);
        confirm.setOnClickListener(this);
       // Used only to delay load-more work by one second.
       mHandler = new Handler();
        // 设置上拉加载的底部样式
        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(0xff33bbee);
        mListView.setFootable(footer);
        mListView.setItemAnimForTopIn(R.anim.topitem_in);
        mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

        mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }
        });
        adapter= new SearchGoodsAdapter(this, total_list);
        mListView.setAdapter(adapter);
        mListView.refresh();
        Intent intent=getIntent();
        type=intent.getStringExtra("type");
        code=intent.getStringExtra("code");
        // A caller of type "CaptureActivity" supplies a code, which is searched at once;
        // "SelectGoods" starts with an empty list until the user searches.
        if(type.equals("CaptureActivity")){
            doRequestGoods(code);
        }else if(type.equals("SelectGoods")){

        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.searchgoods_search://搜索
                // Clearing the list and bumping searches before the request makes any reply still
                // in flight for the old search fail the check in message 1, and makes the new
                // request start at offset 0.
                total_list.clear();
                searches++;
                pageId = -1;//新的搜索从第一页重新分页
                mListView.startLoadMore();
                doRequestGoods(et.getText().toString());
                adapter.notifyDataSetChanged();
                mListView.refresh();
                if (getCurrentFocus() != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(SearchGoods.this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
            case R.id.searchgoods_button://确认
                //添加到数据库中
                if(total_list.size()>0){
                    for(int i=0;i<total_list.size();i++){
                        // Quantities are strings; only rows whose quantity is not exactly "0" are
                        // copied into GoodsModel records.
                        if(!total_list.get(i).getGoodsNum().equals("0")) {
                            goodsModel=new GoodsModel();
                            goodsModel.setGoods_id(total_list.get(i).getId());
                            goodsModel.setName(total_list.get(i).getName());
                            goodsModel.setImg(total_list.get(i).getImg());
                            goodsModel.setGoods_price(total_list.get(i).getPrice());
                            goodsModel.setGoods_buynum(total_list.get(i).getGoodsNum());
                            newList.add(goodsModel);
                        }

                    }
                    // Saves every collected GoodsModel in one call before deciding whether to
                    // navigate.
                    DataSupport.saveAll(newList);
                    // The count shown in the number view is the sum from calculateNumberAndPrice,
                    // so "0" means no row has a quantity and the user is asked to pick at least
                    // one item.
                    if(number.getText().toString().equals("0")){
                        ToastUtils.show(getApplicationContext(),getResources().getString(R.string.qingqxzygsp));
                    }else{
                        Intent i=new Intent(this,AccountsDetails.class);
                        startActivity(i);
                        finish();
                    }
                }else{
                    ToastUtils.show(getApplicationContext(),getResources().getString(R.string.qingwssdsp));
                }
            break;
        }
    }
    private void loadMore() {
        //网络请求
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // count/10 is integer division before the result is widened, so count 25 gives num
                // 2.0 and Math.ceil leaves it 2.0.
                double num = count/10;
                pageId++;
                // With num 2.0, pageId 0 and 1 fetch more pages and pageId 2 stops the footer; the
                // fetch uses the current list size as offset, not pageId.
                if (pageId<Math.ceil(num)) {//上拉加载
                  doRequestGoods(et.getText().toString());
                    adapter.notifyDataSetChanged();
                    mListView.setLoadMoreSuccess();
                } else {
                    mListView.stopLoadMore();
                }

            }
        }, 1000);

    }
    private void doRequestGoods(String select_content) {
        // Captures the search number and list size at request time so message 1 can tell whether
        // the reply still fits the list when it arrives.
        final int search = searches, offset = total_list.size();
        String trader_id= PreferencesUtils.getString(SearchGoods.this,"trader_id");
        // The signature is built from the same key/value pairs sent in the form, joined in
        // alphabetical key order, so any change to a form value must be made here too.
        String sign = Sign.sign(SignPut.put("appid","android")+
                SignPut.put("limit", "10")+SignPut.put("offset",""+total_list.size())+SignPut.put("select_content",select_content)
                +SignPut.put("trader_id",trader_id)
                +SignPut.put("type_id","") );
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("limit", "10");
        builder.add("offset",""+total_list.size());
        builder.add("appid","android");
        builder.add("type_id","");
        builder.add("sign", sign);
        builder.add("trader_id",trader_id);
        builder.add("select_content",select_content);
        // The app's stored language preference is appended as a query parameter so the server can
        // localise the reply.
        Request request = new Request.Builder()
                .url("https://shop.merchant.example/app_interface/get_goods_list?language="+ PreferencesUtils.getString(SearchGoods.this,"language"))
                .post(builder.build())
                .build();
        //new call
        Call call = mOkHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                networkError();
            }
            @Override
            public void onResponse(final Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("users2", "" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    String status = json.optString("status");
                    // A status of "n" ends the callback silently: no rows are posted and no error
                    // is shown.
                    if(!status.equals("n")) {
                        // Integer.valueOf throws if count is missing or not numeric, which lands
                        // in the catch below and reports a network error.
                        count=Integer.valueOf(json.optString("count"));
                        JSONArray array_goods = new JSONArray(json.optString("goods"));
                        List<Model> rows = new ArrayList<>();
                        for (int i=0;i<array_goods.length();i++){
                            product = new Model();
                            product.setChecked(false);
                            product.setId(array_goods.optJSONObject(i).optString("goods_id"));
                            product.setName(array_goods.optJSONObject(i).optString("goods_name"));
                            product.setPrice(array_goods.optJSONObject(i).optString("goods_price"));
                            product.setGoodsNum("0");
                            // The regex "\\\\" matches a single backslash, so every backslash is
                            // stripped from the picture URL.
                            product.setImg(array_goods.optJSONObject(i).optString("goods_picture").replaceAll("\\\\",""));
                            rows.add(product);
                        }
                        // Carries the search number in arg1 and the starting offset in arg2
                        // alongside the parsed rows.
                        handler.obtainMessage(1, search, offset, rows).sendToTarget();
                    }
                } catch (Exception e) {
                    Log.d("exception", "" + e);
                    networkError();
                }
            }
        });
    }
    //计算商品个数和总金额
    private void calculateNumberAndPrice(){
        // Totals are rebuilt from scratch on every call rather than adjusted, so any edit to any
        // row is reflected.
        allnum=0;alltotal=0;
        for (int i=0;i<total_list.size();i++){
            if(!total_list.get(i).getGoodsNum().equals("0")) {
                allnum = (allnum + Integer.valueOf(total_list.get(i).getGoodsNum()));
                // For example, rows with quantity 2 at price "3.5" and quantity 1 at "10" give
                // allnum 3 and alltotal 17.0; a non-numeric price or quantity would throw here.
                alltotal += Integer.valueOf(total_list.get(i).getGoodsNum())*Double.valueOf(total_list.get(i).getPrice());

            }
        }
        number.setText(""+allnum);
        total_price.setText("¥"+ BigNumber.mulByTwoBit(alltotal,1));
    }

    /**
     * Created as an activity field, so it is bound to the main thread's looper and all list and
     * view updates happen there.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // If search 2 sent offset 10 but the user started search 3 or another page
                    // already grew the list, the rows are dropped; the adapter is refreshed either
                    // way.
                    if (msg.arg1 == searches && msg.arg2 == total_list.size()) {//只收这次搜索接着列表末尾的那一页
                        total_list.addAll((List<Model>) msg.obj);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    calculateNumberAndPrice();
                    break;
                case 3://输入商品数量
                    Bundle b = msg.getData();
                    goods_num = b.getString("goods_num");
                    // Relies on clickedPosition still pointing at the row whose quantity field
                    // opened the dialog.
                    total_list.get(clickedPosition).setGoodsNum(goods_num);
                    adapter.notifyDataSetChanged();
                    calculateNumberAndPrice();
                    break;

                case 4:
                    if (getCurrentFocus() != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(SearchGoods.this.getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    break;
            }
        }
    };

    private void showConfirmDialog() {
        buildConfirmDialog().show();
    }
    private CustomDialog buildConfirmDialog() {
        // The dialog and its listeners are built once and reused, so dialogEt is cleared after
        // each accepted entry.
        if (mDialog == null) {
            final View layoutView = LayoutInflater.from(this).inflate(R.layout.dialog_info, null);
            mDialog = new CustomDialog(this, layoutView);

            Button mBtnCancel = (Button) layoutView.findViewById(R.id.btnCancel);
            Button mBtnConfirm = (Button) layoutView.findViewById(R.id.btnConfirm);
            final EditText dialogEt = (EditText) layoutView.findViewById(R.id.et_dialog_discount);

            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    handler.sendEmptyMessage(4);
                }
            });
            mBtnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goods_num = dialogEt.getText().toString();
                    // Accepts one to nine digits only, so the value always fits an int (at most
                    // 999,999,999) when later parsed with Integer.valueOf.
                    if (!goods_num.matches("\\d{1,9}")) {
                        ToastUtils.show(SearchGoods.this, getResources().getString(R.string.q1ingsrsl));
                    } else {
                        Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("goods_num", goods_num);
                        msg.setData(b);
                        msg.what = 3;
                        msg.sendToTarget();
                        dialogEt.setText("");
                        mDialog.dismiss();
                        // Message 4 hides the soft keyboard after the dialog closes, on both
                        // cancel and confirm.
                        handler.sendEmptyMessage(4);
                    }
                }
            });
        }
        return mDialog;
    }


    public class SearchGoodsAdapter extends BaseAdapter {
        List<Model> list;
        Context context;
        LayoutInflater inflater;
        Model model;

        public SearchGoodsAdapter(Context context, List<Model> list) {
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
            ViewHolder holder=null;
            // Rows are recycled; a view without a holder tag is inflated fresh.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.item_searchgoods, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.item_searchgoods_goodsname);
                holder.price = (TextView) convertView.findViewById(R.id.item_searchgoods_goodsprice);
                holder.img = (ImageView) convertView.findViewById(R.id.item_searchgoods_img);
                holder.jia = (ImageView) convertView.findViewById(R.id.item_searchgoods_jia);
                holder.jian = (ImageView) convertView.findViewById(R.id.item_searchgoods_jian);
                holder.et_n = (TextView) convertView.findViewById(R.id.item_searchgoods_et);
                convertView.setTag(holder);
            }
            model = list.get(position);
            holder.name.setText(model.getName());
            holder.price.setText(model.getPrice());
            if(list.get(position).getImg().equals("")){
                holder.img.setBackgroundResource(R.mipmap.goods_bg);
                ImageUtil.displayImageUseDefOptions("", holder.img);//清掉复用行上别的商品的图片
            }else{
                ImageUtil.displayImageUseDefOptions(model.getImg(), holder.img);
            }
            holder.et_n.setText(list.get(position).getGoodsNum());

            final ViewHolder holder1=holder;
            holder.jia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the row so a later quantity dialog opened from this row writes back
                    // to the same item.
                    clickedPosition=position;
                    holder1.et_n.setVisibility(View.VISIBLE);
                    holder1.jian.setVisibility(View.VISIBLE);
                    // Reads the current quantity from the row's text rather than the model; both
                    // are kept equal because every change updates both.
                    int n=Integer.valueOf(holder1.et_n.getText().toString().trim());
                    n++;
                    total_list.get(position).setGoodsNum(""+n);
                    holder1.et_n.setText(""+n);
                    handler.sendEmptyMessage(2);

                }
            });
            holder.jian.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int n=Integer.valueOf(holder1.et_n.getText().toString().trim());
                    // At zero the count is not lowered further; instead the quantity field and
                    // minus button are hidden.
                    if(n>0){
                        n--;
                        holder1.et_n.setText(""+n);
                        total_list.get(position).setGoodsNum(""+n);
                    }else{
                        holder1.et_n.setVisibility(View.GONE);
                        holder1.jian.setVisibility(View.GONE);
                    }
                    // Sent whether or not the quantity changed, so the totals are recalculated on
                    // every minus tap.
                    handler.sendEmptyMessage(2);
                }
            });
            holder.et_n.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog's result is applied through message 3 to this position, not to
                    // whichever row is visible later.
                    clickedPosition=position;
                    showConfirmDialog();
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView price;
            ImageView img;
            ImageView select;
            TextView et_n;
            ImageView jia,jian;
        }

    }
}
