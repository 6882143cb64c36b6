package com.velleren.user.mandobak.activities;

/**
 * The credit card option of the gateway: the same page and result check as Payment, with the
 * same extras.
 */
public class Payment2 extends Payment {
}
