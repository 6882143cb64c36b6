package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Driver side of the customer's Messages_Response.
 */
public class Messages_Response extends com.velleren.user.mandobak.beans.Messages_Response {
}
