package com.dalritec.hookwinmerchant.model;

/**
 * One choice in an employee setting list (shop, post, commission level, state) or the language
 * list: its id, the name shown, and whether it is marked.
 */
public class EmployeeData extends DataWater {
}
