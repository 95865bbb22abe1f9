// Stands in for the merchant's back-end server (not part of the app): the trader's balance, its
// settlement accounts and its withdrawals.
package stubserver;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class WithdrawRoutes {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private WithdrawRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "get_withdraw_cash_data", WithdrawRoutes::getWithdrawCashData);
        routes.put(Route.API + "get_bank_type", WithdrawRoutes::getBankType);
        routes.put(Route.API + "add_settlement_bank", WithdrawRoutes::addSettlementBank);
        routes.put(Route.API + "get_bank_list", WithdrawRoutes::getBankList);
        routes.put(Route.API + "withdraw_cash", WithdrawRoutes::withdrawCash);
        routes.put(Route.API + "get_withdraw_cash_list", WithdrawRoutes::getWithdrawCashList);
    }

    /** Withdrawable (paid orders less withdrawals), frozen (the withdrawals) and not yet settled (what unpaid orders are due). */
    private static Reply getWithdrawCashData(Req req) {
        String traderId = req.shop().traderId;
        return req.ok("获取成功", "OK").with("data", Reply.obj(
                "withdraw_money", Reply.money(withdrawable(req.store, traderId)),
                "all_frozen", Reply.money(withdrawn(req.store, traderId)),
                "all_not_settled", Reply.money(unpaid(req.store, traderId))));
    }

    private static Reply getBankType(Req req) {
        req.shop();
        List<Object> banks = new ArrayList<>();
        for (String name : req.store.bankTypes) {
            banks.add(Reply.obj("name", name));
        }
        return req.ok("获取成功", "OK").with("bank_type", banks);
    }

    private static Reply addSettlementBank(Req req) {
        String traderId = req.shop().traderId;
        String bankType = req.param("bank_type");
        String holder = req.param("bank_name").trim();
        String card = req.param("bank_card").trim();
        String branch = req.param("bank_open_name").trim();
        if (!req.store.bankTypes.contains(bankType)) {
            throw req.refuse("请选择银行", "Please select a bank");
        }
        if (holder.isEmpty()) {
            throw req.refuse("请输入开户人姓名", "Please enter the account holder");
        }
        if (!card.matches("\\d{12,19}")) {
            throw req.refuse("银行卡号应为12至19位数字", "The card number must have 12 to 19 digits");
        }
        if (branch.isEmpty()) {
            throw req.refuse("请输入开户支行", "Please enter the branch");
        }
        Store.BankAccount a = new Store.BankAccount();
        a.id = req.store.newId();
        a.traderId = traderId;
        a.bankType = bankType;
        a.holder = holder;
        a.card = card;
        a.branch = branch;
        req.store.bankAccounts.put(a.id, a);
        return req.ok("提现账户已添加", "The settlement account has been added");
    }

    /** The trader's accounts; "n" while it has none, which makes the app offer to add one. */
    private static Reply getBankList(Req req) {
        String traderId = req.shop().traderId;
        List<Object> banks = new ArrayList<>();
        for (Store.BankAccount a : req.store.bankAccounts.values()) {
            if (a.traderId.equals(traderId)) {
                banks.add(Reply.obj("brank_id", a.id, "bank_type", a.bankType));
            }
        }
        if (banks.isEmpty()) {
            throw req.refuse("请先添加提现账户", "Please add a settlement account first");
        }
        return req.ok("获取成功", "OK").with("bank", banks);
    }

    private static Reply withdrawCash(Req req) {
        String traderId = req.shop().traderId;
        Store.BankAccount a = req.store.bankAccounts.get(req.param("bank_id"));
        if (a == null || !a.traderId.equals(traderId)) {
            throw req.refuse("请选择提现账户", "Please choose the account to withdraw to");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(req.param("wihdraw_money").trim());
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0 || amount.stripTrailingZeros().scale() > 2) {
            throw req.refuse("提现金额有误", "Wrong amount");
        }
        BigDecimal balance = withdrawable(req.store, traderId);
        if (amount.compareTo(balance) > 0) {
            throw req.refuse("可提现金额不足，最多可提现¥" + Reply.money(balance),
                    "Not enough money: at most ¥" + Reply.money(balance) + " can be withdrawn");
        }
        Store.Withdrawal w = new Store.Withdrawal();
        w.id = req.store.newId();
        w.traderId = traderId;
        w.bankId = a.id;
        w.money = amount;
        w.time = LocalDateTime.now();
        req.store.withdrawals.add(w);
        return req.ok("提现申请已提交", "The withdrawal has been requested");
    }

    /** The trader's withdrawals, newest first, from offset, at most limit of them. */
    private static Reply getWithdrawCashList(Req req) {
        String traderId = req.shop().traderId;
        List<Store.Withdrawal> all = new ArrayList<>();
        for (Store.Withdrawal w : req.store.withdrawals) {
            if (w.traderId.equals(traderId)) {
                all.add(0, w);
            }
        }
        int offset = req.number("offset");
        int end = Math.min(all.size(), offset + req.number("limit"));
        List<Object> rows = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            Store.Withdrawal w = all.get(i);
            rows.add(Reply.obj(
                    "date", TIME.format(w.time),
                    "money", Reply.money(w.money),
                    "status", req.t("处理中", "Processing")));
        }
        return req.ok("获取成功", "OK").with("count", all.size()).with("withdraw", rows);
    }


    private static BigDecimal withdrawable(Store store, String traderId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Store.Order o : store.orders) {
            if (o.traderId.equals(traderId) && o.state.equals(Store.Order.PAID)) {
                sum = sum.add(o.payMoney);
            }
        }
        return sum.subtract(withdrawn(store, traderId));
    }

    private static BigDecimal withdrawn(Store store, String traderId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Store.Withdrawal w : store.withdrawals) {
            if (w.traderId.equals(traderId)) {
                sum = sum.add(w.money);
            }
        }
        return sum;
    }

    private static BigDecimal unpaid(Store store, String traderId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Store.Order o : store.orders) {
            if (o.traderId.equals(traderId) && o.state.equals(Store.Order.UNPAID)) {
                sum = sum.add(o.payMoney);
            }
        }
        return sum;
    }

}
