package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Driver side of the customer's About_Response.
 */
public class About_Response extends com.velleren.user.mandobak.beans.About_Response {
}
