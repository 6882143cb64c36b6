package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Driver side of the customer's Notifications_Response.
 */
public class Notifications_Response extends com.velleren.user.mandobak.beans.Notifications_Response {
}
