package com.dalritec.hookwinmerchant.model;

/**
 * A checkout line. Declared by SelectGoods but not filled anywhere.
 */
public class AccountsModel {
}
