/*
 * Runs a numeric keypad for entering a cash amount, either as one entry or as a sum of several
 * entries, and saves each entry as an unnamed goods line before opening AccountsDetails. Digit,
 * point and delete keys edit two text views: money2 holds the entry being typed, and money1
 * mirrors it until the first plus press, after which money1 shows the running total. Plus and
 * clear-all pass their work to the handler, which folds money2 into the total, records each entry
 * in amounts, or resets the entry state. Confirm folds any pending entry at once, turns the
 * recorded entries into GoodsModel rows, stores them with LitePal's DataSupport.saveAll and moves
 * to the next screen.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.GoodsModel;
import com.dalritec.hookwinmerchant.util.ToastUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class CollectMoney extends BaseActivity {

    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    static CollectMoney instance;
    private TextView title, selectGoods;
    /**
     * Keypad button containers, each registered with this activity as its click listener in
     * initView.
     */
    private LinearLayout zero, one, two, three, four, five, six, seven, eight, nine, point, plus, delete,
            deleteAll, confirm, scan;
    /**
     * money1 shows the running total, or mirrors the entry before any plus press; money2 shows the
     * entry being typed; number shows the entry count. unit1, unit3 and unit4 are shown or hidden
     * alongside them by onClick and the handler.
     */
    private TextView money1, money2, number, unit1, unit3, unit4;
    private ImageView userName_logo;
    /**
     * Each entry folded in by handler message 3, formatted with df. Confirm turns every element
     * into one saved goods line and then clears the list.
     */
    private ArrayList<String> amounts = new ArrayList<String>();
    private GoodsModel goodsModel;
    /**
     * Rows built on confirm. The list is cleared right after saving so a later confirm does not
     * save them twice.
     */
    private List<GoodsModel> newList;
    private int count = 0;
    private String totalPrice = "0.00";
    private BigDecimal all;
    /**
     * first_number is the running total of all folded entries. second_number and result hold the
     * values of the last fold.
     */
    double first_number = 0, second_number;
    double result;
    /**
     * entryCount counts folded entries for the number view. adding is 0 until plus is pressed, and
     * again after clear-all, and 1 otherwise. At 0, digits go to both money1 and money2; at 1,
     * they go only to money2.
     */
    int entryCount = 0, adding = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_money);
        instance = this;
        initView();

    }

    /**
     * Appends one formatted entry. Only handler message 3 calls it, right after the entry has been
     * added to the total.
     */
    private void addAmount(Double number) {
        amounts.add(df.format(number));

    }

    /**
     * Binds every view and registers this activity as the click listener of each keypad button,
     * the scan button and the top-right select-goods text. onClick then dispatches on the view id.
     */
    private void initView() {
        title = (TextView) findViewById(R.id.top_title);
        title.setText(getResources().getString(R.string.shouy));
        selectGoods = (TextView) findViewById(R.id.top_extra);
        selectGoods.setVisibility(View.VISIBLE);
        selectGoods.setText(getResources().getString(R.string.xuanzsp));
        newList = new ArrayList<GoodsModel>();
        //按钮
        scan = (LinearLayout) findViewById(R.id.collect_money_scan);
        zero = (LinearLayout) findViewById(R.id.collect_money_img0);
        one = (LinearLayout) findViewById(R.id.collect_money_img1);
        two = (LinearLayout) findViewById(R.id.collect_money_img2);
        three = (LinearLayout) findViewById(R.id.collect_money_img3);
        four = (LinearLayout) findViewById(R.id.collect_money_img4);
        five = (LinearLayout) findViewById(R.id.collect_money_img5);
        six = (LinearLayout) findViewById(R.id.collect_money_img6);
        seven = (LinearLayout) findViewById(R.id.collect_money_img7);
        eight = (LinearLayout) findViewById(R.id.collect_money_img8);
        nine = (LinearLayout) findViewById(R.id.collect_money_img9);
        point = (LinearLayout) findViewById(R.id.collect_money_point);
        plus = (LinearLayout) findViewById(R.id.collect_money_plus);
        delete = (LinearLayout) findViewById(R.id.collect_money_delete);
        deleteAll = (LinearLayout) findViewById(R.id.collect_money_deleteall);
        confirm = (LinearLayout) findViewById(R.id.collect_money_confirm);
        //第一项
        money1 = (TextView) findViewById(R.id.collect_money_tv1);
        //第三项
        money2 = (TextView) findViewById(R.id.collect_money_tv3);
        // Entry counter, shown by handler message 1 and hidden again by message 2.
        number = (TextView) findViewById(R.id.collect_money_tv2);
        unit1 = (TextView) findViewById(R.id.collect_money);
        unit3 = (TextView) findViewById(R.id.collect_money_unit1);
        unit4 = (TextView) findViewById(R.id.collect_money_unit2);
        selectGoods.setOnClickListener(this);
        zero.setOnClickListener(this);
        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);
        four.setOnClickListener(this);
        five.setOnClickListener(this);
        six.setOnClickListener(this);
        seven.setOnClickListener(this);
        eight.setOnClickListener(this);
        nine.setOnClickListener(this);
        point.setOnClickListener(this);
        plus.setOnClickListener(this);
        deleteAll.setOnClickListener(this);
        delete.setOnClickListener(this);
        confirm.setOnClickListener(this);
        scan.setOnClickListener(this);

    }

    /**
     * Handles every registered button by id. Before the switch, money1 and unit1 are made visible
     * on any click, which undoes the hiding done by clear-all as soon as the next key is pressed.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent i;
        money1.setVisibility(View.VISIBLE);
        unit1.setVisibility(View.VISIBLE);
        switch (v.getId()) {
            // Opens the scanner, passing this screen's name under the Scan key.
            case R.id.collect_money_scan:
                i = new Intent(CollectMoney.this, CaptureActivity.class);
                i.putExtra("Scan","CollectMoney");
                startActivity(i);
                break;
            // Digit keys follow one pattern, here and in the nine cases below. A field holding
            // exactly "0" is replaced by the digit, so no leading zero builds up. Any other text,
            // including an empty field or "0.", gets the digit appended. Before the first plus
            // (adding 0), both money1 and money2 get the key; afterwards only money2 does.
            // Example: after plus with a total of 12 shown, pressing 3 then 5 leaves money1 at the
            // total and money2 at "35".
            case R.id.collect_money_img0:
                String num0;
                if (adding == 0) {
                    // For the zero key, a lone "0" stays "0", so repeated zeros cannot pile up as
                    // leading zeros. An empty field becomes "0".
                    if (money1.getText().toString().compareTo("0") == 0) {
                        num0 = "0";
                    } else {
                        num0 = money1.getText().toString() + "0";
                    }
                    money1.setText(num0);

                    if (money2.getText().toString().compareTo("0") == 0) {
                        num0 = "0";
                    } else {
                        num0 = money2.getText().toString() + "0";
                    }
                    money2.setText(num0);
                    break;
                } else {
                    // After plus, money1 holds the running total and must not change, so only
                    // money2 is edited.
                    if (money2.getText().toString().compareTo("0") == 0) {
                        num0 = "0";
                    } else {
                        num0 = money2.getText().toString() + "0";
                    }
                    money2.setText(num0);
                }
                break;
            case R.id.collect_money_img1:
                String num1;
                if (adding == 0) {
                    if (money1.getText().toString().compareTo("0") == 0) {
                        num1 = "1";
                    } else {
                        num1 = money1.getText().toString() + "1";
                    }
                    money1.setText(num1);

                    if (money2.getText().toString().compareTo("0") == 0) {
                        num1 = "1";
                    } else {
                        num1 = money2.getText().toString() + "1";
                    }
                    money2.setText(num1);
                    break;
                } else {
                    if (money2.getText().toString().compareTo("0") == 0) {
                        num1 = "1";
                    } else {
                        num1 = money2.getText().toString() + "1";
                    }
                    money2.setText(num1);
                }
                break;
            case R.id.collect_money_img2:
                String num2;
                if (adding == 0) {
                    if (money1.getText().toString().compareTo("0") == 0) {
                        num2 = "2";
                    } else {
                        num2 = money1.getText().toString() + "2";
                    }
                    money1.setText(num2);

                    if (money2.getText().toString().compareTo("0") == 0) {
                        num2 = "2";
                    } else {
                        num2 = money2.getText().toString() + "2";
                    }
                    money2.setText(num2);
                    break;
                } else {
                    if (money2.getText().toString().compareTo("0") == 0) {
                        num2 = "2";
                    } else {
                        num2 = money2.getText().toString() + "2";
                    }
                    money2.setText(num2);
                }
                break;
            case R.id.collect_money_img3:
                String num3;
                if (adding == 0) {
                    if (money1.getText().toString().compareTo("0") == 0) {
                        num3 = "3";
                    } else {
                        num3 = money1.getText().toString() + "3";
                    }
                    money1.setText(num3);

                    if (money2.getText().toString().compareTo("0") == 0) {
                        num3 = "3";
                    } else {
                        num3 = money2.getText().toString() + "3";
                    }
                    money2.setText(num3);
                    break;
                } else {
                    if (money2.getText().toString().compareTo("0") == 0) {
                        num3 = "3";
                    } else {
                        num3 = money2.getText().toString() + "3";
                    }
                    money2.setText(num3);
                }
                break;
            case R.id.collect_money_img4:
                String num4;
                if (adding == 0) {
                    if (money1.getText().toString().compareTo("0") == 0) {
                        num4 = "4";
                    } else {
                        num4 = money1.getText().toString() + "4";
                    }
                    money1.setText(num4);

                    if (money2.getText().toString().compareTo("0") == 0) {
                        num4 = "4";
                    } else {
                        num4 = money2.getText().toString() + "4";
                    }
                    money2.setText(num4);
                    break;
                } else {
                    if (money2.getText().toString().compareTo("0") == 0) {
                        num4 = "4";
                    } else {
                        num4 = money2.getText().toString() + "4";
                    }
                    money2.setText(num4);
                }
                break;
            case R.id.collect_money_img5:
                String num5;
                if (adding == 0) {
                    if (money1.getText().toString().compareTo("0") == 0) {
                        num5 = "5";
                    } else {
                        num5 = money1.getText().toString() + "5";
                    }
                    money1.setText(num5);

                    if (money2.getText().toString().compareTo("0") == 0) {
                        num5 = "5";
                    } else {
                        num5 = money2.getText().toString() + "5";
                    }
                    money2.setText(num5);
                    break;
                } else {
                    if (money2.getText().toString().compareTo("0") == 0) {
                        num5 = "5";
                    } else {
                        num5 = money2.getText().toString() + "5";
                    }
                    money2.setText(num5);
                }
                break;
            case R.id.collect_money_img6:
                String num6;
                if (adding == 0) {
                    if (money1.getText().toString().compareTo("0") == 0) {
                        num6 = "6";
                    } else {
                        num6 = money1.getText().toString() + "6";
                    }
                    money1.setText(num6);

                    if (money2.getText().toString().compareTo("0") == 0) {
                        num6 = "6";
                    } else {
                        num6 = money2.getText().toString() + "6";
                    }
                    money2.setText(num6);
                    break;
                } else {
                    if (money2.getText().toString().compareTo("0") == 0) {
                        num6 = "6";
                    } else {
                        num6 = money2.getText().toString() + "6";
                    }
                    money2.setText(num6);
                }
                break;
            case R.id.collect_money_img7:
                String num7;
                if (adding == 0) {
                    if (money1.getText().toString().compareTo("0") == 0) {
                        num7 = "7";
                    } else {
                        num7 = money1.getText().toString() + "7";
                    }
                    money1.setText(num7);

                    if (money2.getText().toString().compareTo("0") == 0) {
                        num7 = "7";
                    } else {
                        num7 = money2.getText().toString() + "7";
                    }
                    money2.setText(num7);
                    break;
                } else {
                    if (money2.getText().toString().compareTo("0") == 0) {
                        num7 = "7";
                    } else {
                        num7 = money2.getText().toString() + "7";
                    }
                    money2.setText(num7);
                }
                break;
            case R.id.collect_money_img8:
                String num8;
                if (adding == 0) {
                    if (money1.getText().toString().compareTo("0") == 0) {
                        num8 = "8";
                    } else {
                        num8 = money1.getText().toString() + "8";
                    }
                    money1.setText(num8);

                    if (money2.getText().toString().compareTo("0") == 0) {
                        num8 = "8";
                    } else {
                        num8 = money2.getText().toString() + "8";
                    }
                    money2.setText(num8);
                    break;
                } else {
                    if (money2.getText().toString().compareTo("0") == 0) {
                        num8 = "8";
                    } else {
                        num8 = money2.getText().toString() + "8";
                    }
                    money2.setText(num8);
                }
                break;
            case R.id.collect_money_img9:
                String num9;
                if (adding == 0) {
                    if (money1.getText().toString().compareTo("0") == 0) {
                        num9 = "9";
                    } else {
                        num9 = money1.getText().toString() + "9";
                    }
                    money1.setText(num9);

                    if (money2.getText().toString().compareTo("0") == 0) {
                        num9 = "9";
                    } else {
                        num9 = money2.getText().toString() + "9";
                    }
                    money2.setText(num9);
                    break;
                } else {
                    if (money2.getText().toString().compareTo("0") == 0) {
                        num9 = "9";
                    } else {
                        num9 = money2.getText().toString() + "9";
                    }
                    money2.setText(num9);
                }
                break;
            // Adds a decimal point only when the field has none yet. An empty field becomes "0.",
            // so the text still parses as a number when it is folded. Example: "12" becomes "12.",
            // while "12.5" is left as it is.
            case R.id.collect_money_point:
                String point;
                if (adding == 0) {
                    point = money1.getText().toString();
                    if (!point.contains(".")) {
                        money1.setText((point.equals("") ? "0" : point) + ".");
                    }

                    point = money2.getText().toString();
                    if (!point.contains(".")) {
                        money2.setText((point.equals("") ? "0" : point) + ".");
                    }
                    break;
                } else {
                    point = money2.getText().toString();
                    if (!point.contains(".")) {
                        money2.setText((point.equals("") ? "0" : point) + ".");
                    }
                }
                break;
            // Both messages are queued and run only after this click returns, so adding is already
            // 1 when message 3 folds money2 into the total. Example: with money2 at "12" and a
            // total of 0, money1 becomes 12 formatted by df, the count becomes 1 and money2 is
            // cleared. Typing 3.5 and pressing plus again gives a total of 15.5 and a count of 2.
            case R.id.collect_money_plus:

                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(3);
                adding = 1;
                break;
            // Clears both fields and the entry list at once. Message 2 then hides the total and
            // unit views and resets the total, the count and adding to 0.
            case R.id.collect_money_deleteall:
                money1.setText("");
                money2.setText("");
                amounts.clear();
                handler.sendEmptyMessage(2);
                break;
            // Removes the last character of money2, and of money1 too while adding is 0, so the
            // two stay mirrored. Once a total is shown, only the current entry shrinks. Empty
            // fields are left alone.
            case R.id.collect_money_delete:
                if (adding == 0) {
                    String deleteNumber1 = money1.getText().toString();
                    if (deleteNumber1.length() != 0) {

                        // The literal text "Infinity" is cleared whole rather than trimmed to
                        // "Infinit", which would no longer be a number.
                        if (deleteNumber1.compareTo("Infinity") != 0) {
                            String deleteNum = deleteNumber1.substring(0, deleteNumber1.length() - 1);
                            money1.setText(deleteNum);
                        } else {
                            money1.setText("");
                        }
                    }
                    String deleteNumber2 = money2.getText().toString();
                    if (deleteNumber2.length() != 0) {

                        if (deleteNumber2.compareTo("Infinity") != 0) {
                            String deleteNum = deleteNumber2.substring(0, deleteNumber2.length() - 1);
                            money2.setText(deleteNum);
                        } else {
                            money2.setText("");
                        }
                    }
                    break;
                } else {
                    String deleteNumber2 = money2.getText().toString();
                    if (deleteNumber2.length() != 0) {

                        if (deleteNumber2.compareTo("Infinity") != 0) {
                            String deleteNum = deleteNumber2.substring(0, deleteNumber2.length() - 1);
                            money2.setText(deleteNum);
                        } else {
                            money2.setText("");
                        }
                    }
                }
                break;
            // An empty money1 before any plus means nothing was typed, so the user is asked to
            // enter an amount and nothing is saved.
            case R.id.collect_money_confirm:
                String totalNumber = money1.getText().toString();
                if (totalNumber.equals("") && adding == 0) {
                    ToastUtils.show(this, getResources().getString(R.string.qingsrje));
                    return;
                }
                // handleMessage is called directly rather than sent, so the pending entry in
                // money2 is folded into amounts before the loop below reads it. A queued message
                // would run only after this click. An entry of exactly "0" is not folded, and an
                // empty money2 makes message 3 do nothing.
                if (money2.getText().toString().equals("0") == false) {
                    handler.handleMessage(handler.obtainMessage(3));
                }
                // Each folded entry becomes its own row, named by R.string.wumsp, with quantity
                // "1" and an empty goods id. For entries 12 and 3.5, two rows are saved, not one
                // row of 15.5.
                if (amounts.size() > 0) {
                    for (int i1 = 0; i1 < amounts.size(); i1++) {
                        goodsModel = new GoodsModel();
                        goodsModel.setName(getResources().getString(R.string.wumsp));
                        goodsModel.setGoods_price(amounts.get(i1));
                        goodsModel.setGoods_buynum("1");
                        goodsModel.setGoods_id("");
                        newList.add(goodsModel);
                    }
                } else {
                    // With no folded entries, money1 itself becomes the single row, but only while
                    // adding is 0 and money1 is not exactly "0". Its text is reformatted through
                    // df.
                    if (money1.getText().toString().equals("0") == false && adding == 0) {
                        goodsModel = new GoodsModel();
                        goodsModel.setName(getResources().getString(R.string.wumsp));
                        goodsModel.setGoods_price(df.format(Double.valueOf(money1.getText().toString())));
                        goodsModel.setGoods_buynum("1");
                        goodsModel.setGoods_id("");
                        newList.add(goodsModel);
                    }
                }

                // Stores every row with LitePal in one call. When neither branch added a row, the
                // list is empty and the screen still moves on.
                DataSupport.saveAll(newList);
                // Clearing both lists keeps the next confirm from saving these rows again. The
                // total, the count and the money1 text are not reset here, and adding stays 1.
                // Keys pressed after returning therefore go to money2 and add onto the shown total
                // until clear-all is pressed.
                amounts.clear(); newList.clear(); adding = 1;
                i = new Intent(CollectMoney.this, AccountsDetails.class);
                startActivity(i);
                break;
            // The top-right text opens SelectGoods.
            case R.id.top_extra:
                i = new Intent(CollectMoney.this, SelectGoods.class);
                startActivity(i);
                break;
        }
    }

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper and its
     * messages run there. Message 1 shows the count and unit views, message 2 resets the whole
     * entry state, and message 3 folds money2 into the running total.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    unit3.setVisibility(View.VISIBLE);
                    unit4.setVisibility(View.VISIBLE);
                    number.setVisibility(View.VISIBLE);

                    break;
                // Hides money1 as well; onClick makes it visible again on the next key press. The
                // count view is set to 0 so it reads correctly when plus shows it again.
                case 2:
                    unit1.setVisibility(View.GONE);
                    unit3.setVisibility(View.GONE);
                    unit4.setVisibility(View.GONE);
                    number.setVisibility(View.GONE);
                    money1.setVisibility(View.GONE);
                    first_number = 0;
                    entryCount = 0;
                    number.setText(entryCount + "");
                    adding = 0;
                    break;
                case 3:
                    // An empty money2, as when plus is pressed twice or right after clear-all,
                    // adds nothing and leaves the count unchanged. Otherwise the text is parsed as
                    // a double, added to first_number, shown in money1 through df and recorded in
                    // amounts. money2 is then emptied for the next entry.
                    if (!money2.getText().toString().equals("")) {
                        entryCount = entryCount + 1;
                        number.setText(entryCount + "");
                        // Double.valueOf accepts the forms the keypad produces, such as "7", "0."
                        // and "3.50".
                        second_number = Double.valueOf(money2.getText().toString());
                        result = first_number + second_number;
                        money1.setText(df.format(result) + "");
                        first_number = result;
                        money2.setText("");
                        addAmount(second_number);

                    } else {
                        break;
                    }
                    break;
            }
        }
    };
}
