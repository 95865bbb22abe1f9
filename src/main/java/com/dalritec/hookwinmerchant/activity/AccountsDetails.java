/*
 * Checkout screen that loads the cart of GoodsModel rows from the LitePal database, lists them
 * with plus, minus and quantity controls, and shows a running item count and total price. Adapter
 * clicks and the two dialogs change newList and then post numbered messages to the handler, which
 * recalculates totals, removes rows or resets the customer; each recalculation rewrites the whole
 * GoodsModel table from newList. The customer is either a member picked in SelectUser and returned
 * through onActivityResult, or a walk-in. Confirming sends newList as JSON and the member id to
 * Payfor.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.dalritec.hookwinmerchant.model.GoodsModel;
import com.dalritec.hookwinmerchant.util.BigNumber;
import com.dalritec.hookwinmerchant.util.ImageUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.dalritec.hookwinmerchant.view.CustomDialog;
import com.dalritec.hookwinmerchant.view.CustomDialog_SelectUser;

import java.util.List;

import org.litepal.crud.DataSupport;

public class AccountsDetails extends BaseActivity {
    RelativeLayout layout;
    TextView cardNum,userPhone,integral,userType,name;
    private ListView mListView;
    private Button confirmButton;
    LinearLayout userLayout;
    TextView dialog_discount,discount,num,price;
    String discount_num = "0.0";
    private double alltotal = 0.0;
    private int allnum = 0;
    private int selectedPosition;
    /**剔除商品*/
    private int removePosition;
    /**输入数量框*/
    private CustomDialog mDialog;
    /**选择用户框*/
    private CustomDialog_SelectUser selectUserDialog;
    private List<GoodsModel> newList;
    private String memberId = "";
    AccountsDetailsAdapter adapter;
    String goods_num;
    /**
     * Created on the main thread with the activity, so every message runs on the UI thread. Codes:
     * 1 and 2 show discount_num, 3 recalculates, 4 hides the keyboard, 5 applies a typed quantity,
     * 6 removes a row, 7 switches to a walk-in customer.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 1:
                    dialog_discount.setVisibility(View.VISIBLE);
                    dialog_discount.setText(getResources().getString(R.string.dangqzk2)+discount_num);
                    break;
                case 2:
                    discount.setText(discount_num);
                    break;
                case 3:
                    calculateNumberAndPrice();//计算数量与价格
                    break;
                case 4:// 键盘的隐藏
                    // With no focused view there is no window token to pass, so the keyboard is
                    // left alone.
                    if (AccountsDetails.this.getCurrentFocus() != null) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(AccountsDetails.this
                                                .getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    break;
                case 5:
                    Bundle b = msg.getData();
                    goods_num = b.getString("goods_num");
                    // selectedPosition was set when the quantity was tapped. The dialog passes on
                    // only a whole number, which the recount in calculateNumberAndPrice() parses.
                    newList.get(selectedPosition).setGoods_buynum(goods_num);
                    adapter.notifyDataSetChanged();
                    calculateNumberAndPrice();
                    break;
                case 6:
                    // removePosition was set by the minus click, which posts 6 before 3, so the
                    // row is gone before totals are recomputed.
                    newList.remove(removePosition);
                    adapter.notifyDataSetChanged();
                    break;
                case 7:
                    userLayout.setVisibility(View.GONE);
                    userType.setText(getResources().getString(R.string.shank));// 顾客
                    // An empty memberId is what Payfor receives for a walk-in customer.
                    memberId = "";
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Sums quantity and quantity times unit price over newList: rows (2, "3.50") and (1, "10")
     * give a count of 3 and a total of 17.0, shown through BigNumber.mulByTwoBit(total, 1.0).
     * Quantities of exactly "0" are skipped; any other value must parse as an int and each price
     * as a double, or a NumberFormatException is thrown.
     */
    private void calculateNumberAndPrice() {
        allnum = 0;
        alltotal = 0.0;
        for(int i=0;i<newList.size();i++){
            if(!newList.get(i).getGoods_buynum().equals("0")){
                allnum = allnum+Integer.valueOf(newList.get(i).getGoods_buynum());
                alltotal = alltotal+Integer.valueOf(newList.get(i).getGoods_buynum())*Double.valueOf(newList.get(i).getGoods_price());
            }
        }
        num.setText(allnum+"");
        price.setText(BigNumber.mulByTwoBit(alltotal,1.0));
        // Clearing the table before saveAll makes rows removed from newList disappear from the
        // database, which mirrors the cart after each call.
        DataSupport.deleteAll(GoodsModel.class);
        DataSupport.saveAll(newList);
    }

    /**
     * Holds the most recently created screen; nothing in this class clears it.
     */
    static AccountsDetails instance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_details);
        instance = AccountsDetails.this;
        // initData must run before initView, because the adapter and the first recalculation read
        // newList.
        initData();
        initLoad();
        initView();
    }

    private void initData(){
        newList = DataSupport.findAll(GoodsModel.class);
    }

    private void initLoad() {

    }

    private void initView() {
        title = (TextView) findViewById(R.id.top_title);
        title.setText(getResources().getString(R.string.jiezmx));
        cardNum = (TextView) findViewById(R.id.accountsDetails_cardNum);
        userPhone = (TextView) findViewById(R.id.accountsDetails_phone);
        integral = (TextView) findViewById(R.id.accountsDetails_integral);
        name = (TextView) findViewById(R.id.accountsDetails_username);
        userLayout = (LinearLayout) findViewById(R.id.accountsDetails_userLayout);
        layout = (RelativeLayout) findViewById(R.id.accountsDetails_layout);
        confirmButton = (Button) findViewById(R.id.accountsDetails_confirm);
        mListView = (ListView) findViewById(R.id.accountsDetails_xListView);
        dialog_discount = (TextView) findViewById(R.id.txtMsg_discount);
        integral = (TextView) findViewById(R.id.accountsDetails_integral);
        num = (TextView) findViewById(R.id.accountsDetails_num);
        price = (TextView) findViewById(R.id.accountsDetails_totalprice);
        userType = (TextView) findViewById(R.id.accountsDetails_userType);

        confirmButton.setOnClickListener(this);
        layout.setOnClickListener(this);
        adapter = new AccountsDetailsAdapter(AccountsDetails.this, newList);
        mListView.setAdapter(adapter);
        calculateNumberAndPrice();
    }

    @Override
    public void onClick(View v){
        // Each click goes to BaseActivity first, then this screen handles its own two views.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.accountsDetails_layout:
                showSelectUserDialog();
                break;
            case R.id.accountsDetails_confirm:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.wenxts))
                        .setMessage(getResources().getString(R.string.querjz2))
                        .setPositiveButton(getResources().getString(R.string.quer), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored "username" preference is cleared whether or not
                                // checkout proceeds.
                                PreferencesUtils.putString(AccountsDetails.this,"username","");
                                String json = gson.toJson(newList);
                                // Checks the displayed count rather than the list size, so a cart
                                // whose rows all hold quantity "0" also counts as empty.
                                if(num.getText().toString().equals("0")) {
                                    ToastUtils.show(getApplicationContext(), "亲，还没有商品呢");
                                }else{
                                    Intent i = new Intent(AccountsDetails.this, Payfor.class);
                                    // The JSON holds every row of newList, including those with
                                    // quantity "0".
                                    i.putExtra("json", json);
                                    i.putExtra("member_id", memberId);
                                    startActivity(i);
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.qux), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dialog.create().show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the SelectUser launch in buildSelectUserDialog; result code 1
        // marks a chosen member whose details arrive as extras.
        if(requestCode == 1 && resultCode == 1){
            userLayout.setVisibility(View.VISIBLE);
            userType.setText(getResources().getString(R.string.huiy));// 会员
            memberId = data.getExtras().getString("id");
            name.setText(data.getExtras().getString("username"));
            userPhone.setText(data.getExtras().getString("phone"));
            integral.setText(data.getExtras().getString("count"));
            cardNum.setText(data.getExtras().getString("cardnum"));
        }
    }

    /**
     * Holds the same list object as newList, so changes made through newList show after
     * notifyDataSetChanged.
     */
    public class AccountsDetailsAdapter extends BaseAdapter{
        List<GoodsModel> list;
        Context context;
        GoodsModel model;
        LayoutInflater inflater;

        public AccountsDetailsAdapter(Context context,List<GoodsModel> list) {
            this.list = list;
            this.context = context;
            inflater=LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list==null?0:list.size();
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
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled views that carry a holder are reused; otherwise a new row is inflated and
            // tagged.
            if(view==null||view.getTag()==null){
                view = inflater.inflate(R.layout.item_searchgoods, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.item_searchgoods_goodsname);
                holder.price = (TextView) view.findViewById(R.id.item_searchgoods_goodsprice);
                holder.img = (ImageView) view.findViewById(R.id.item_searchgoods_img);
                holder.jia = (ImageView) view.findViewById(R.id.item_searchgoods_jia);
                holder.jian = (ImageView) view.findViewById(R.id.item_searchgoods_jian);
                holder.et_n = (TextView) view.findViewById(R.id.item_searchgoods_et);
                view.setTag(holder);
            }else{
                holder=(ViewHolder) view.getTag();
            }
            // model is overwritten on every call; the click listeners use the captured position
            // instead.
            model = list.get(position);
            holder.name.setText(model.getName());
            holder.price.setText(model.getGoods_price());
            ImageUtil.displayImageUseDefOptions(model.getImg(), holder.img);
            holder.et_n.setText(list.get(position).getGoods_buynum());
            // Visibility is restored because the minus click hides these views when it removes a
            // row, and the recycled view may be reused.
            holder.et_n.setVisibility(View.VISIBLE);
            holder.jian.setVisibility(View.VISIBLE);
            /** 加号按钮的点击事件。*/
            holder.jia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    // Parses the quantity shown in the row, which was set from goods_buynum when
                    // the row was bound.
                    int n = Integer.valueOf(holder.et_n.getText().toString().trim());
                    n += 1;
                    newList.get(position).setGoods_buynum(n + "");
                    holder.et_n.setText("" + n);
                    handler.sendEmptyMessage(3);
                }
            });
            /** 减号按钮的点击事件。*/
            holder.jian.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removePosition = position;
                    int n = Integer.valueOf(holder.et_n.getText().toString().trim());
                    // Above 1 the quantity drops by one (3 becomes 2); at 1 the row is removed
                    // through message 6 instead of falling to 0.
                    if (n > 1) {
                        n -= 1;
                        holder.et_n.setText("" + n);
                        newList.get(position).setGoods_buynum(""+n);
                    }else{
                        holder.et_n.setVisibility(View.GONE);
                        holder.jian.setVisibility(View.GONE);
                        handler.sendEmptyMessage(6);
                    }
                    // Messages are handled in the order sent, so this recalculation runs after any
                    // removal.
                    handler.sendEmptyMessage(3);
                }
            });
            /** 数量的点击事件（设置数量）。*/
            holder.et_n.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tells message 5 which row the typed quantity belongs to.
                    selectedPosition = position;
                    showConfirmDialog();
                }
            });
            return view;
        }
        //内部类   一些需要声明的变量
        class ViewHolder{   TextView name,et_n,price;  ImageView img,jia,jian; }
    }
    /** 输入数量*/
    private void showConfirmDialog() {
        buildConfirmDialog().show();
    }

    /**
     * Built once and reused; the input is cleared only after a valid entry, so a rejected value
     * stays visible for correction.
     */
    private CustomDialog buildConfirmDialog() {
        if (mDialog == null) {
            View layoutView = LayoutInflater.from(this).inflate(R.layout.dialog_info, null);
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
                public void onClick(View view) {
                    goods_num = dialogEt.getText().toString();
                    // Only a whole number (that fits an int) is passed on to message 5.
                    if(!goods_num.matches("\\d{1,9}")){
                        ToastUtils.show(AccountsDetails.this,"请输入数量");
                    }else {
                        // The quantity travels in the message Bundle, and message 5 reads it back
                        // into goods_num.
                        Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("goods_num", goods_num);
                        msg.setData(b);
                        msg.what = 5;
                        msg.sendToTarget();
                        dialogEt.setText("");
                        mDialog.dismiss();
                        // Posted after dismissing so the keyboard opened for the input is hidden.
                        handler.sendEmptyMessage(4);
                    }
                }
            });
        }
        return mDialog;
    }
    /** 选择用户*/
    private void showSelectUserDialog() {
        buildSelectUserDialog().show();
    }

    /**
     * Built once; layout1 opens SelectUser for a result with request code 1, and layout2 sends
     * message 7 for a walk-in customer.
     */
    private CustomDialog_SelectUser buildSelectUserDialog() {
        if (selectUserDialog == null) {
            View layoutView = LayoutInflater.from(this).inflate(R.layout.dialog_selectuser, null);
            selectUserDialog = new CustomDialog_SelectUser(this, layoutView);
            LinearLayout layout1 = (LinearLayout) layoutView.findViewById(R.id.dialog_selectuser_layout1);
            LinearLayout layout2 = (LinearLayout) layoutView.findViewById(R.id.dialog_selectuser_layout2);
            layout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(AccountsDetails.this,SelectUser.class);
                    startActivityForResult(i, 1);
                    selectUserDialog.dismiss();
                }
            });
            layout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handler.sendEmptyMessage(7);// 没有会员
                    selectUserDialog.dismiss();
                }
            });
        }
        return selectUserDialog;
    }
}
